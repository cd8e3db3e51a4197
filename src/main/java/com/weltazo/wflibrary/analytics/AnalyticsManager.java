package com.weltazo.wflibrary.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.util.Log;

import com.weltazo.android.locate.GatedDoubleTapProvider;
import com.weltazo.android.locate.LocationConsumer;
import com.weltazo.android.locate.LocationEntity;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.sdk.Weltazo;
import com.weltazo.sdk.internal.api.ServerSync;
import com.weltazo.wflibrary.analytics.AnalyticsEntity.EventType;
import com.weltazo.wflibrary.content.WFSubContent;
import com.weltazo.wflibrary.database.Database;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.RetrofitError;

/**
 * Stores events per venue in the database and uploads them from a background thread about once a
 * minute.
 */
@Keep
public class AnalyticsManager implements LocationConsumer {

  private static final String TAG = AnalyticsManager.class.getSimpleName();

  private static final long ONE_MINUTE = TimeUnit.MINUTES.toMillis(1);
  private static final int EVENT_NAME_MAX_LENGTH = 16;

  private final SharedPreferences preferences;
  /**
   * Starts true; once release clears it, postTask stops rescheduling itself.
   */
  private final AtomicBoolean isRunning = new AtomicBoolean(true);
  private final Handler postHandler;
  private final long user;


  public AnalyticsManager(Context context) {
    this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

    // Read once, defaulting to 0. A later change to the stored id does not reach this manager.
    user = getUserId();

    // Uploads run on this dedicated thread rather than on the caller's thread.
    HandlerThread workerThread = new HandlerThread(TAG);
    workerThread.start();
    postHandler = new Handler(workerThread.getLooper());

    // The first upload happens one minute after construction.
    postHandler.postDelayed(postTask, ONE_MINUTE);

    Log.d(TAG, "Init analytics manager");
  }

  private long getUserId() {
    return preferences.getLong("weltazoId", 0);
  }

  public void trackEvent(@EventType int eventType, String value1, String value2) {
    // This location is stored as is, and toCsvString later dereferences it.
    LocationEntity location = ServiceProvider.getLocationProvider().getLastResult();
    AnalyticsEntity entity = new AnalyticsEntity(eventType, location, value1, value2);

    addEvent(entity);
  }

  public void trackEvent(@EventType int eventType, String value1, WFSubContent content) {
    LocationEntity location = ServiceProvider.getLocationProvider().getLastResult();
    AnalyticsEntity entity = new AnalyticsEntity(eventType, location, value1,
        String.valueOf(content.getId()));

    addEvent(entity);
  }

  public void trackCustomEvent(@Size(max = EVENT_NAME_MAX_LENGTH) String eventName,
                               AnalyticsCmsObject object) {
    // Checked at runtime because @Size is only a lint hint; for example, a 17-character name
    // throws.
    if (eventName.length() > EVENT_NAME_MAX_LENGTH) {
      throw new IllegalArgumentException("Length of analytics event name exceeds the limit of "
          + EVENT_NAME_MAX_LENGTH + " characters");
    }

    LocationEntity location = ServiceProvider.getLocationProvider().getLastResult();
    AnalyticsEntity entity = new AnalyticsEntity(AnalyticsEntity.TYPE_CUSTOM, location, eventName,
        String.valueOf(object.getId()));

    addEvent(entity);
  }

  /**
   * This method stores an analytics event in the database and later posts it to the server.
   *
   * @param entity the analytics event
   */
  public void addEvent(AnalyticsEntity entity) {
    // Store in database for the active venue
    long venueId = Weltazo.getActiveState().getVenueId();
    // The venue comes from the active state, unlike consume, which uses the venue of the reported
    // map.
    addEvent(entity, venueId);
  }

  /**
   * This method is called every time the location provider issues an update consuming the event and
   * sending an appropriate analytics event.
   *
   * @param locationResult the new location of the user
   */
  @Override
  public void consume(LocationEntity locationResult) {
    if (Weltazo.isVenueInitialized()) {
      // The venue is taken from the map of the location, so the event is filed under the venue the
      // location belongs to.
      long lastVenueId = Database.getMap(locationResult.mapId).getVenueId();
      long venueId = Weltazo.getInitState().getVenueId();
      // Check to ensure user is where they say they are.
      boolean isAtVenueLevel = venueId == lastVenueId;
      // Locations from a GatedDoubleTapProvider come from the user, not from measurement, and are
      // not tracked.
      boolean userInitiated = ServiceProvider.getLocationProvider() instanceof
          GatedDoubleTapProvider;

      if (isAtVenueLevel && !userInitiated) {
        // Track the location
        addEvent(new AnalyticsEntity(
            AnalyticsEntity.TYPE_LOCATION, locationResult, "", ""), lastVenueId);
      }
    }
  }

  /**
   * This method stops posting analytics events to the server.
   */
  public void release() {
    // Cleared first so that a run already in progress does not reschedule itself.
    isRunning.set(false);
    postHandler.removeCallbacks(postTask);
    // Quitting the looper ends the worker thread; later upload() calls are not run.
    postHandler.getLooper().quit();
    Log.d(TAG, "released");
  }

  /**
   * Posts the stored events right away instead of waiting for the next scheduled run.
   */
  public void upload() {
    // Drops the pending run so the one-minute cycle restarts from now instead of running twice.
    postHandler.removeCallbacks(postTask);
    postHandler.post(postTask);
  }

  private void addEvent(AnalyticsEntity entity, long venueId) {
    // User and accessibility are stamped at insertion and overwrite any earlier values.
    entity.setUser(user);
    entity.setAccessibility(getAccessibilityValue());

    Database.getAnalyticsDatabase().insert(entity, venueId);
  }

  @Nullable
  private final Runnable postTask = new Runnable() {
    @Override
    public void run() {
      post();

      // Rescheduled only after post() returns, so runs never overlap; the period is one minute
      // plus the upload time.
      if (isRunning.get()) {
        postHandler.postDelayed(this, ONE_MINUTE);
      }
    }
  };

  /**
   * This method posts the stored analytics events to the server.
   */
  private void post() {
    Log.d(TAG, "Call to upload");

    try {
      ServerSync.uploadAnalytics();
    } catch (RetrofitError e) {
      e.printStackTrace();
    }
  }

  private String getAccessibilityValue() {
    // "1" when the user_accessibility preference is set, otherwise "0".
    return preferences.getBoolean("user_accessibility", false)
        ? "1"
        : "0";
  }
}
