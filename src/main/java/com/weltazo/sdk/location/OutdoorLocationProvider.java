/*
 * Keeps three synchronized listener sets (urgent updates, normal updates and one-shot
 * last-known-position requests) and turns Google Play fused location updates on for a speed only
 * while that speed's set has members. The constructor starts an asynchronous client connection;
 * listeners added before it completes are picked up in onConnected, which requests the needed
 * speeds and hands the last known fix to queued one-shot listeners. addListener, removeListener
 * and dispose start or stop updates only while the client is connected, tracking each speed with
 * its updater's updatesRequested flag. Every delivered fix is cached in lastKnownLocation and
 * replayed to each newly added listener.
 */
package com.weltazo.sdk.location;

import android.Manifest;
import android.Manifest.permission;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.weltazo.sdk.FeatureFlags;
import com.weltazo.wflibrary.support.Disposable;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Provides handler methods that send request/remove request for subscription of location updates.
 *
 */
@Keep
public class OutdoorLocationProvider implements Disposable {
    private static final String TAG = OutdoorLocationProvider.class.getSimpleName();
    private static final boolean DEBUG = FeatureFlags.enabled;
    /**
     * Speed values 0 and 1 index locationListeners, UPDATE_REQUESTS and locationUpdaters alike, so
     * their order in those arrays must stay the same.
     */
    public static final int UPDATES_SPEED_URGENT = 0;
    public static final int UPDATES_SPEED_NORMAL = 1;
    /**
     * Index 2 exists only in locationListeners; it has no request or updater, which is why
     * addListener rejects it and it stays private.
     */
    private static final int UPDATES_LAST_KNOWN_POSITION = 2;
    /**
     * Intervals are in milliseconds, as LocationRequest.setInterval expects.
     */
    private static final int INTERVAL_URGENT = 5000;
    private static final int INTERVAL_NORMAL = 15000;
    private static final LocationRequest URGENT_REQUEST =
            LocationRequest.create().setInterval(INTERVAL_URGENT).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    private static final LocationRequest NORMAL_REQUEST = LocationRequest
            .create()
            .setInterval(INTERVAL_NORMAL)
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    /**
     * Indexed by speed constant: URGENT_REQUEST must stay at 0 and NORMAL_REQUEST at 1.
     */
    private static final LocationRequest[] UPDATE_REQUESTS = {URGENT_REQUEST, NORMAL_REQUEST};
    /**
     * Written by both listener classes, onConnected and both lookup methods; addListener replays
     * it to each new listener.
     */
    private Location lastKnownLocation;

    /**
     * The array object is also the lock that guards all three sets and every updatesRequested
     * flag.
     */
    private final HashSet<LocationListener>[] locationListeners =
            new HashSet[] { new HashSet<LocationListener>(), new HashSet<LocationListener>(), new HashSet<LocationListener>() };

    /**
     * One fused callback per speed fans out to that speed's set; the same instance must be passed
     * to removeLocationUpdates as was passed to requestLocationUpdates.
     */
    private final FusedUpdateListener[] locationUpdaters =
            new FusedUpdateListener[] {new FusedUpdateListener(UPDATES_SPEED_URGENT), new FusedUpdateListener(UPDATES_SPEED_NORMAL)};

    private final LocationManager locationManager;
    private final GoogleApiClient locationClient;

    private final class FusedUpdateListener implements LocationListener {
        /**
         * Stops a second request for a speed that is already running; set after each request and
         * cleared after each removal.
         */
        boolean updatesRequested = false;

        private final int speedIndex;

        public FusedUpdateListener(int speedIndex) {
            this.speedIndex = speedIndex;
        }

        @Override
        public final void onLocationChanged(Location location) {
            // A null fix also overwrites the cache, so a later addListener replays nothing.
            lastKnownLocation = location;
            if (location != null) {
                // Listeners are called while the lock is held, so they run one at a time against
                // a copy of the set taken before the loop.
                synchronized (locationListeners) {
                    for (LocationListener listener : new HashSet<LocationListener>(locationListeners[speedIndex])) {
                        listener.onLocationChanged(location);
                    }
                }
            }
        }
    }

    /**
     * Wraps a caller's listener queued for the last known position, so removeListener can find it
     * by its delegate, and caches each fix before passing it on.
     */
    private final class ForwardingListener implements LocationListener {
        private final LocationListener delegate;

        public ForwardingListener(LocationListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public final void onLocationChanged(Location location) {
            lastKnownLocation = location;
            if (delegate != null) {
                delegate.onLocationChanged(location);
            }
        }
    }

    private final class LocationClientCallbacks implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
        @Override
        public final void onConnectionFailed(ConnectionResult cr) {
            if (DEBUG) Log.w(TAG, "Location client was not connected: " + cr.getErrorCode());
            // A failed connection is retried at once, unless the services are missing, disabled
            // or outdated: that needs the user, and a retry would only fail again.
            if (!GooglePlayServicesUtil.isUserRecoverableError(cr.getErrorCode())) {
                locationClient.connect();
            }
        }

        @Override
        @RequiresPermission(anyOf = {permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION})
        public final void onConnected(Bundle bundle) throws SecurityException {
            if (DEBUG) Log.v(TAG, "Location client is connected.");
            // addListener requests updates only while connected, so speeds that gained listeners
            // before the connection are requested here.
            synchronized (locationListeners) {
                if (!locationListeners[UPDATES_SPEED_URGENT].isEmpty()) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(
                            locationClient,
                            UPDATE_REQUESTS[UPDATES_SPEED_URGENT],
                            locationUpdaters[UPDATES_SPEED_URGENT]);
                    locationUpdaters[UPDATES_SPEED_URGENT].updatesRequested = true;
                }
                if (!locationListeners[UPDATES_SPEED_NORMAL].isEmpty()) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(
                            locationClient,
                            UPDATE_REQUESTS[UPDATES_SPEED_NORMAL],
                            locationUpdaters[UPDATES_SPEED_NORMAL]);
                    locationUpdaters[UPDATES_SPEED_NORMAL].updatesRequested = true;
                }
                // Fetched after the requests; if a fix exists, each queued one-shot listener
                // receives it.
                lastKnownLocation = getLastKnownLocation();
                if (lastKnownLocation != null) {
                    for (LocationListener listener : locationListeners[UPDATES_LAST_KNOWN_POSITION]) {
                        listener.onLocationChanged(lastKnownLocation);
                    }
                }
                log("onConnected");
            }
        }

        @Override
        public final void onConnectionSuspended(int cause) {
            // A suspension is only logged; the updatesRequested flags are left as they are.
            if (DEBUG) Log.v(TAG, "Location client is suspended.");
        }
    }

    /**
     * Updates provided by a FusedLocationProviderApi OutdoorLocationProvider class.
     *
     * @param context The current Context
     */
    public OutdoorLocationProvider(Context context) {
        // One object serves as both the connection and the failure callback.
        LocationClientCallbacks locationClientCallbacks = new LocationClientCallbacks();
        this.locationClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(locationClientCallbacks)
                .addOnConnectionFailedListener(locationClientCallbacks)
                .addApi(LocationServices.API)
                .build();
        // Connecting is asynchronous, so isReady stays false until onConnected runs.
        locationClient.connect();
        // Used only by the GPS and network fallback in getLastKnownLocation().
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns true if location client is connected.
     *
     * @return True if location client is connected.
     */
    public boolean isReady() {
        return locationClient.isConnected();
    }

    /**
     * Returns last known location or requests location updates.
     *
     * @param listener The listener who will receive last know location or wait for onConnected to call for the last location.
     * @throws SecurityException If {@link Manifest} doesn't contain location permissions
     *                           ({@link Manifest.permission#ACCESS_FINE_LOCATION} or
     *                           {@link Manifest.permission#ACCESS_COARSE_LOCATION}).
     * @return Last know location
     */
    @Nullable
    @RequiresPermission(anyOf = {permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION})
    public Location getLastKnownLocation(LocationListener listener) throws SecurityException {
        // When connected, the fix is returned at once and the listener is ignored; otherwise null
        // is returned and the listener is queued until onConnected, and a null listener just
        // yields null.
        Location value = null;
        if (isReady()) {
            value = lastKnownLocation = getLastKnownLocation();
        } else {
            if (listener != null) {
                    LocationListener forwardingListener = new ForwardingListener(listener);
                    synchronized (locationListeners) {
                        locationListeners[UPDATES_LAST_KNOWN_POSITION].add(forwardingListener);
                    }
            }
        }
        return value;
    }

    /**
     * Request location updates.
     *
     * @param speed Which location update speed is needed.
     * @param listener The listener who will receive the location updates.
     * @throws IllegalArgumentException If unknown speed constant was passed.
     * @throws SecurityException If {@link Manifest} doesn't contain location permissions
     *                           ({@link Manifest.permission#ACCESS_FINE_LOCATION} or
     *                           {@link Manifest.permission#ACCESS_COARSE_LOCATION}).
     */
    @RequiresPermission(anyOf = {permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION})
    public void addListener(int speed, LocationListener listener)
            throws IllegalArgumentException {
        // Only 0 and 1 pass; for example, 2 throws, because that index has no updater.
        if (speed < UPDATES_SPEED_URGENT || speed > UPDATES_SPEED_NORMAL) {
            throw new IllegalArgumentException("Please use SPEED constants from " + TAG + " class.");
        }
        synchronized (locationListeners) {
            locationListeners[speed].add(listener);
            // Only the first listener of a speed triggers a request; later ones share the running
            // one, with callbacks on the main looper.
            if (locationClient != null && locationClient.isConnected() && !locationUpdaters[speed].updatesRequested) {
                LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, UPDATE_REQUESTS[speed], locationUpdaters[speed], Looper.getMainLooper());
                locationUpdaters[speed].updatesRequested = true;
            }
            // The new listener gets the cached fix right away, still under the lock, instead of
            // waiting up to 5 or 15 seconds for the next update.
            if (lastKnownLocation != null) {
                listener.onLocationChanged(lastKnownLocation);
            }
            log("addGpsListener");
        }
    }

    /**
     * Remove location updates.
     *
     * @param listener The listener who receives the location updates.
     */
    public void removeListener(LocationListener listener) {
        synchronized (locationListeners) {
            // No speed is passed in, so the listener is removed from every set.
            locationListeners[UPDATES_SPEED_URGENT].remove(listener);
            locationListeners[UPDATES_SPEED_NORMAL].remove(listener);
            locationListeners[UPDATES_LAST_KNOWN_POSITION].remove(listener);
            // Queued wrappers are different objects from the caller's listener, so remove above
            // misses them; they are matched by delegate identity instead.
            for (Iterator<LocationListener> it = locationListeners[UPDATES_LAST_KNOWN_POSITION].iterator(); it.hasNext(); ) {
                LocationListener queued = it.next();
                if (queued instanceof ForwardingListener && ((ForwardingListener) queued).delegate == listener) {
                    it.remove();
                }
            }
            // While connected, a speed whose set is now empty has its updates stopped and its flag
            // cleared.
            if (locationClient != null && locationClient.isConnected()) {
                if (locationListeners[UPDATES_SPEED_URGENT].isEmpty()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, locationUpdaters[UPDATES_SPEED_URGENT]);
                    locationUpdaters[UPDATES_SPEED_URGENT].updatesRequested = false;
                }
                if (locationListeners[UPDATES_SPEED_NORMAL].isEmpty()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, locationUpdaters[UPDATES_SPEED_NORMAL]);
                    locationUpdaters[UPDATES_SPEED_NORMAL].updatesRequested = false;
                }
            }
            log("removeGpsListener");
        }
    }

    @Override
    public void dispose() {
        if (locationClient != null) {
            // Updates are removed before disconnecting because removal needs a connected client;
            // the sets are cleared afterwards under the same lock.
            synchronized (locationListeners) {
                if (locationClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, locationUpdaters[UPDATES_SPEED_URGENT]);
                    LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, locationUpdaters[UPDATES_SPEED_NORMAL]);
                    locationUpdaters[UPDATES_SPEED_URGENT].updatesRequested = false;
                    locationUpdaters[UPDATES_SPEED_NORMAL].updatesRequested = false;
                }
                locationClient.disconnect();
                locationListeners[UPDATES_SPEED_URGENT].clear();
                locationListeners[UPDATES_SPEED_NORMAL].clear();
                locationListeners[UPDATES_LAST_KNOWN_POSITION].clear();
            }
            log("dispose");
        }
    }

    /**
     * Return last known location fused or in GPS or network mode
     *
     * @return Last know location
     */
    @RequiresPermission(anyOf = {permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION})
    private Location getLastKnownLocation() throws SecurityException {
        Location value;
        // The fused last location comes first. If it is null, GPS and network are compared. If
        // only one exists, it is used. If both exist, GPS wins only when its time is later, e.g.
        // gps 2000, network 1000 gives gps; on a tie, network wins.
        if ((value = LocationServices.FusedLocationApi.getLastLocation(locationClient)) == null) {
            // Fallback used only when the fused provider has no fix.
            Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            value = network;
            if (gps != null) {
                if (network == null) {
                    value = gps;
                } else {
                    if (gps.getTime() > network.getTime()) {
                        value = gps;
                    }
                }
            }
        }
        return value;
    }

    /**
     * Logs only when DEBUG is set, reporting the connection and each speed's flag and listener
     * count.
     */
    private void log(String message) {
        if (DEBUG) {
            Log.d(TAG, message + " Location client " + (locationClient.isConnected() ? "connected" : "disconnected"));
            Log.d(TAG, message + " | FAST provider " + (locationUpdaters[UPDATES_SPEED_URGENT].updatesRequested ? "enabled" : "disabled") + ": " + locationListeners[UPDATES_SPEED_URGENT].size());
            Log.d(TAG, message + " | SLOW provider " + (locationUpdaters[UPDATES_SPEED_NORMAL].updatesRequested ? "enabled" : "disabled") + ": " + locationListeners[UPDATES_SPEED_NORMAL].size());
        }
    }
}
