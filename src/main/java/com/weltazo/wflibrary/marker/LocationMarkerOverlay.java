package com.weltazo.wflibrary.marker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.weltazo.android.locate.DoubleTapProvider;
import com.weltazo.android.locate.LocationConsumer;
import com.weltazo.android.locate.LocationEntity;
import com.weltazo.android.locate.LocationProvider;
import com.weltazo.sdk.SdkResources;
import com.weltazo.sdk.utils.MatrixUtils;
import com.weltazo.wflibrary.map.Overlay;

import java.lang.ref.WeakReference;

/**
 * This overlay should be added to a map view so that it will pass along any position results sent
 * from the {@link com.weltazo.android.locate.LocationProvider}.
 * <p>
 * This class is responsible for listening to the {@link LocationProvider} and updating its location
 * on screen and then also to bypass location information on to any observers waiting on location
 * updates.
 * <p>
 * This overlay updates its position based on a timed interpolation of its display position and
 * target position.
 */
public class LocationMarkerOverlay extends LocationResultPublisher implements LocationConsumer,
    Overlay {

  private static final String TAG = LocationMarkerOverlay.class.getSimpleName();

  /**
   * Reused by getBounds, so the returned Rect is overwritten on each call.
   */
  private final Rect bounds;
  /**
   * This point's monitor also guards startPoint, targetPoint and lastUpdateTime.
   */
  private final Point displayPoint = new Point();
  private final Point targetPoint = new Point();
  private final Point startPoint = new Point();
  private final WeakReference<Context> contextRef;
  private final Interpolator interpolator;
  /**
   * Map transform. Writers should lock on the array, as draw does when reading it.
   */
  public final float[] matrix = new float[9];
  public final LocationProvider locationProvider;

  public boolean rotating = false;
  public BitmapDrawable normalDrawable;
  public BitmapDrawable rotatingDrawable;
  public BitmapDrawable currentDrawable;
  public float rotation;
  private long lastUpdateTime;
  private float probability = 0f;
  /**
   * -1 means no map yet; draw shows nothing until a positive map id arrives.
   */
  private long mapId = -1;
  private long cellId = -1;
  private boolean hasLocation;
  public boolean enabled = true;

  public LocationResult lastResult;

  public LocationMarkerOverlay(final Context context, final LocationProvider locationProvider) {
    this.interpolator = new AccelerateDecelerateInterpolator();
    this.bounds = new Rect();
    this.hasLocation = false;

    this.contextRef = new WeakReference<>(context);

    setNormalDrawable(SdkResources.drawable.wf_user_normal);
    setRotatingDrawable(SdkResources.drawable.wf_user_rotating);

    this.currentDrawable = normalDrawable;

    /*
     * Set the location provider and update as soon as the location provider offers its last
     * result.
     */
    this.locationProvider = locationProvider;
    // Registered before reading the last result, so an update in between is handled twice rather
    // than missed.
    this.locationProvider.register(this);
    // A null last result is ignored by onLocation.
    this.onLocation(locationProvider.getLastResult());
  }

  @Override
  public void consume(final LocationEntity result) {
    onLocation(result);
  }

  @Override
  public LocationResult getLastResult() {
    return lastResult;
  }

  @Override
  public void register(final LocationResultConsumer consumer) {
    // Routed through addConsumer so a new consumer immediately receives the current result.
    addConsumer(consumer);
  }

  @Override
  public final Rect getBounds() {
    // The drawable's size centred on displayPoint; for example, a 40x40 drawable at (100,100)
    // gives left and top of 80.
    this.bounds.set(currentDrawable.getBounds());

    synchronized (this.displayPoint) {
      this.bounds.offsetTo(
          this.displayPoint.x - this.bounds.width() / 2,
          this.displayPoint.y - this.bounds.height() / 2
      );
    }

    return this.bounds;
  }

  /**
   * Draws nothing until a location with a positive map id has arrived and the overlay is enabled.
   */
  @Override
  public final void draw(final Canvas canvas) {
    // Before we draw we're going to optimistically assume that location might have changed and that
    // we should reflect that change immediately.
    if (this.hasLocation && this.enabled && this.mapId > 0) {
      if (this.hasLocation) {
        boolean moved = true;

        synchronized (this.displayPoint) {
          final long time = SystemClock.uptimeMillis();
          final long delta = time - this.lastUpdateTime;
          // Each move animates over one second from startPoint to targetPoint.
          final float animationTime = 1000.0f; // 1.0 seconds.

          if (delta <= animationTime && (this.targetPoint.x != this.startPoint.x ||
              this.targetPoint.y != this.startPoint.y)) {
            // For example, 500 ms after an update the fraction is 0.5, and the
            // accelerate-decelerate curve also gives 0.5, which is halfway.
            final float fraction = (time - this.lastUpdateTime) / animationTime;
            final float ratio = this.interpolator.getInterpolation(fraction);

            float x = this.startPoint.x + ratio * (this.targetPoint.x - this.startPoint.x);
            float y = this.startPoint.y + ratio * (this.targetPoint.y - this.startPoint.y);

            // Rounds away from zero so the marker ends on whole pixels; for example, 10.2 becomes
            // 11 and -10.2 becomes -11.
            x = x < 0 ? (float) Math.floor(x) : (float) Math.ceil(x);
            y = y < 0 ? (float) Math.floor(y) : (float) Math.ceil(y);

            this.displayPoint.set((int) x, (int) y);
          } else if (this.displayPoint.x != this.targetPoint.x || this.displayPoint.y !=
              this.targetPoint.y) {
            // After the animation window, or when start equals target, the marker snaps to the
            // target.
            this.displayPoint.set(this.targetPoint.x, this.targetPoint.y);
          } else {
            moved = false;
          }
        }

        // Consumers are notified outside the lock
        if (moved && this.cellId > 0) {
          // Needs a positive cell id, so nothing is published before a valid location.
          this.publishUpdate();
        }
      }

      final BitmapDrawable drawable = this.currentDrawable;
      final Rect bounds = this.getBounds();
      final int centerX = bounds.width() / 2;
      final int centerY = bounds.height() / 2;
      final float scaleInverse;
      final int save = canvas.save();

      synchronized (this.matrix) {
        // Invert the scale from the underlying canvas so that the marker remains the same size no
        // matter what sort of zoom we apply to the map.
        scaleInverse = 1.0f / MatrixUtils.getScale(this.matrix);
      }

      // Moves to the marker's top-left so rotation and scale pivot around its centre.
      canvas.translate(bounds.left, bounds.top);

      if (this.rotating) {
        canvas.rotate(-this.rotation, centerX, centerY);
      }

      canvas.scale(scaleInverse, scaleInverse, centerX, centerY);

      drawable.draw(canvas);
      // Restores the canvas so later drawing is not rotated or scaled.
      canvas.restoreToCount(save);
    }
  }

  /**
   * Takes a new location from the provider and starts moving the marker towards it.
   */
  private void onLocation(final LocationEntity result) {
    // Null results and results with a non-positive cell id are ignored.
    if (result != null && result.cellId > 0) {
      synchronized (this.displayPoint) {
        final boolean hasMapChanged = this.mapId != result.mapId;

        this.mapId = result.mapId;
        this.cellId = result.cellId;
        this.probability = result.probability;

        // The animation starts from the current display position, so an update mid-animation
        // continues without a jump.
        this.startPoint.set(this.displayPoint.x, this.displayPoint.y);
        this.targetPoint.set(result.xCoordinate, result.yCoordinate);
        this.lastUpdateTime = SystemClock.uptimeMillis();

        // On a map change the marker jumps to the target instead of animating across maps.
        if (hasMapChanged) {
          this.resetPosition();
        }
      }

      this.publishUpdate();

      // Set after publishing; draw stays blank until this runs.
      this.hasLocation = true;
    }
  }

  /**
   * Add a consumer to this overlay that will receive positional results in real time.
   *
   * @param consumer the consumer for positional information.
   */
  public final void addConsumer(final LocationResultConsumer consumer) {
    super.register(consumer);

    // Only sent once a valid cell has been seen. After clearLastResult, null is sent.
    if (this.cellId > 0) {
      this.publishTo(consumer, this.lastResult);
    }
  }

  /**
   * Resets the position of the current location icon to that of the last known value.
   */
  public final void resetPosition() {
    synchronized (this.displayPoint) {
      this.startPoint.set(this.targetPoint.x, this.targetPoint.y);
      this.displayPoint.set(this.targetPoint.x, this.targetPoint.y);
    }
  }

  @Override
  public void clearLastResult() {
    lastResult = null;
  }

  private void publishUpdate() {
    // Publishes only when updateLastResult reports a change.
    boolean needsUpdate = updateLastResult();
    if (needsUpdate) {
      publishToAll(lastResult);
    }
  }

  /**
   * Updates the current location result and returns whether or not it actually changed.
   *
   * @return whether or not to update.
   */
  private boolean updateLastResult() {
    // A first result is always published.
    boolean shouldPublish = true;
    int currentX;
    int currentY;

    synchronized (this.displayPoint) {
      currentX = this.displayPoint.x;
      currentY = this.displayPoint.y;
    }


    /*
     * Update the last result with the current information and mark as shouldPublish if the cell, map,
     * coordinates, or probability has changed.
     */
    if (this.lastResult == null) {
      this.lastResult = new LocationResult(this.mapId, this.cellId, currentX, currentY, this
          .probability);
    } else {
      // If the map, cell or probability changed, the result is published regardless of
      // coordinates.
      if (lastResult.mapId == mapId &&
          lastResult.cellId == cellId &&
          lastResult.probability == probability) {
        // For a DoubleTapProvider the target is compared, so the result holds the tapped position
        // rather than the animated one.
        if (locationProvider instanceof DoubleTapProvider) {
          shouldPublish = shouldPublish
              && !(lastResult.coordinates.x == targetPoint.x && lastResult.coordinates.y ==
              targetPoint.y);
        } else {
          shouldPublish = shouldPublish
              && !(lastResult.coordinates.x == currentX && lastResult.coordinates.y == currentY);
        }
      }
      lastResult.mapId = mapId;
      lastResult.cellId = cellId;
      lastResult.probability = probability;

      if (locationProvider instanceof DoubleTapProvider) {
        lastResult.coordinates.set(targetPoint.x, targetPoint.y);
      } else {
        lastResult.coordinates.set(currentX, currentY);
      }
    }

    return shouldPublish;
  }

  /**
   * This method will set the drawable resource as the drawable for this marker.
   */
  public final void setNormalDrawable(@DrawableRes int resId) {
    // If the context has been collected, the drawable stays unchanged.
    Context context = contextRef.get();
    if (context != null) {
      // The resource must be a BitmapDrawable or the cast fails. getBounds relies on the
      // intrinsic-size bounds set here.
      normalDrawable = (BitmapDrawable) ContextCompat.getDrawable(context, resId);
      normalDrawable.setBounds(new Rect(0, 0, normalDrawable.getIntrinsicWidth(),
          normalDrawable.getIntrinsicHeight()));
    }
  }

  /**
   * This method will set the drawable resource as the drawable for this marker.
   */
  public final void setRotatingDrawable(@DrawableRes int resId) {
    Context context = contextRef.get();
    if (context != null) {
      rotatingDrawable = (BitmapDrawable) ContextCompat.getDrawable(context, resId);
      rotatingDrawable.setBounds(new Rect(0, 0, rotatingDrawable.getIntrinsicWidth(),
          rotatingDrawable.getIntrinsicHeight()));
    }
  }
}
