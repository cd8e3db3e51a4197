package com.weltazo.wflibrary.directions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.util.Log;

import com.google.android.gms.location.LocationListener;
import com.weltazo.android.locate.LocationEntity;
import com.weltazo.sdk.FeatureFlags;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.content.MapEntity;
import com.weltazo.wflibrary.content.WFMapContent;
import com.weltazo.wflibrary.content.WFMapEntity;
import com.weltazo.wflibrary.database.Database;
import com.weltazo.wflibrary.marker.LocationResult;
import com.weltazo.wflibrary.pathfinder.PathNotFoundException;
import com.weltazo.wflibrary.pathfinder.RawPath;
import com.weltazo.wflibrary.pathfinder.RawPathCalculator;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link Path} that keeps itself up to date based on location updates. Use {@link Builder} to
 * create instances.
 */
@Keep
public class DynamicPath extends Path {

    ///////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////
    /**
     * The target minimum update interval of the path when indoors.
     */
    private static final int INDOOR_UPDATE_INTERVAL = 500;

    /**
     * The minimum distance in m that determines when the user has moved. Smaller changes are
     * ignored.
     */
    private static final int OUTDOOR_UPDATE_DISTANCE = 10;

    /**
     * Defines a bit mask that updates both indoor and outdoor paths.
     */
    private static final int UPDATE_ALL = 0x3;

    /**
     * Defines a bit mask that updates only indoor paths.
     */
    private static final int UPDATE_INDOOR = 0x1;

    /**
     * Defines a bit mask that updates only outdoor paths.
     */
    private static final int UPDATE_OUTDOOR = 0x2;

    /**
     * The squared radius of a circle around a destination for which the path must be within to be
     * considered "at the destination."
     */
    private static final int DESTINATION_DISTANCE_THRESHOLD_SQUARED = 4;
    ///////////////////////////////////////////////////////////////////////////
    // Static members
    ///////////////////////////////////////////////////////////////////////////
    private static final String TAG = DynamicPath.class.getSimpleName();
    /**
     * A single updater is reused by every worker thread. It keeps the last request, update time
     * and outdoor location between runs.
     */
    private final PathUpdater updater = new PathUpdater();
    /**
     * A single shared notifier. Its destinationReached flag persists between posts, so the post
     * from addEndPoint repeats the last value.
     */
    private final PathNotifier notifier = new PathNotifier();
    /**
     * All listener callbacks are posted to the main thread.
     */
    private final Handler uiThreadHandler = new Handler(Looper.getMainLooper());
    ///////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////
    private DirectionsPoint endPoint;
    /**
     * Non-null while a recalculation thread runs. updatePath starts no new thread until run()
     * clears it.
     */
    private
    @Nullable
    volatile Thread pathUpdater = null;
    /**
     * Written by the worker thread and read by the addSegment overrides, which accept only
     * segments whose bit is set.
     */
    private
    volatile int updateMode = UPDATE_ALL;
    private final List<PathUpdateListener> pathUpdateListeners = new ArrayList<>();
    /**
     * Removals are queued here and applied at the next updatePath. Until then a removed listener
     * still gets callbacks.
     */
    private final List<PathUpdateListener> removablePathUpdateListeners = new ArrayList<>();

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////
    private DynamicPath(Context context, String destinationTitle) {
        super(context, destinationTitle, IndoorSegment.DirectionsPointType.NOTHING);
    }

    @Override
    public void clearPath() {
        // Clearing re-enables both indoor and outdoor segments.
        updateMode = UPDATE_ALL;
        super.clearPath();
    }

    @Override
    protected boolean addSegment(IndoorPath path, IndoorSegment segment) {
        // Without the indoor bit the segment is refused and super is not called.
        return (updateMode & UPDATE_INDOOR) == UPDATE_INDOOR
                && super.addSegment(path, segment);
    }

    @Override
    protected boolean addSegment(OutdoorPath path, OutdoorSegment segment) {
        return (updateMode & UPDATE_OUTDOOR) == UPDATE_OUTDOOR
                && super.addSegment(path, segment);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Path building
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Adds the endpoint to the end of the path.
     */
    private void addEndPoint() throws PathNotFoundException {
        // A mapId above 0 means indoors. endPoint must be an IndoorPoint in that case and an
        // OutdoorPoint otherwise, or the cast throws ClassCastException.
        if (endPoint.getMapId() > 0) {
            addPoint((IndoorPoint) endPoint);
        } else {
            addPoint((OutdoorPoint) endPoint);
        }
        // The icon and drawables are built only after the end point has been added.
        createEndOfPathIcon();
        createDrawables();

        // Notify new path.
        uiThreadHandler.post(notifier);
    }

    /**
     * Recalculates the static indoor path.
     */
    private void determinePath(IndoorPoint latestPoint) throws PathNotFoundException {
        // Calculate indoor path;
        addPoint(latestPoint);
        // The start point must be added before the end point.
        addEndPoint();
    }

    /**
     * Recalculates the static outdoor path.
     */
    private void determinePath(OutdoorPoint latestPoint) throws PathNotFoundException {
        addPoint(latestPoint);
        addEndPoint();
    }

    @RequiresPermission(anyOf = {"android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"})
    private void determinePath() throws SecurityException, PathNotFoundException {
        LocationEntity latestLocation =
                ServiceProvider.getLocationProvider().getLastResult();
        // The closest cell is looked up before the branch, although only the indoor case uses it.
        long cellId = Database.getClosestCell(latestLocation.xCoordinate,
                latestLocation.yCoordinate, latestLocation.mapId);
        if (latestLocation.mapId > 0) {
            // Indoors
            determinePath(new IndoorPoint(cellId));
        } else {
            // Outdoors
            Location latestOutLocation = ServiceProvider.getOutdoorLocationProvider()
                    .getLastKnownLocation(new LocationListener() {
                        // Fires for later fixes, and each one recomputes the path.
                        @Override
                        public void onLocationChanged(Location location) {
                            updater.updateOutdoorPath(location);
                        }
                    }
            );
            // Without a last-known location, only the listener above can produce a path.
            if (latestOutLocation != null) {
                determinePath(latestOutLocation);
            }
        }
    }

    /**
     * Bundles the latest location into the call to recompute the path.
     */
    private void determinePath(Location latestLocation) throws PathNotFoundException {
        determinePath(new OutdoorPoint(latestLocation.getLatitude(), latestLocation.getLongitude()));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Sets the ending point of the path based on the {@link WFMapContent}.
     *
     * @param destination to set the path based on.
     * @return this object.
     */
    @RequiresPermission(anyOf = {"android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"})
    public DynamicPath setEndPoint(@NonNull WFMapContent destination) throws SecurityException, PathNotFoundException {
        // Content with no valid position throws here, and the end point stays as it was.
        endPoint = pointOf(destination);
        determinePath();
        return this;
    }

    /**
     * Sets the ending point of the path based on the {@link IndoorPoint}.
     *
     * @param destination to set the path based on.
     */
    @RequiresPermission(anyOf = {"android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"})
    public DynamicPath setEndPoint(@NonNull IndoorPoint destination) throws SecurityException, PathNotFoundException {
        endPoint = destination;
        determinePath();
        return this;
    }

    /**
     * Sets the ending point of the path based on the indoor coordinates.
     *
     * @param x      the coordinate of the end point.
     * @param y      the coordinate of the end point.
     * @param mapId  the map identifier that the coordinates are relative to.
     */
    @RequiresPermission(anyOf = {"android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"})
    public DynamicPath setEndPoint(int x, int y, long mapId) throws SecurityException, PathNotFoundException {
        // The end point keeps the exact x and y but is attached to the nearest cell.
        long cellId = Database.getClosestCell(x, y, mapId);
        endPoint = new IndoorPoint(x, y, cellId);
        determinePath();
        return this;
    }

    /**
     * Sets the ending point of the path based on the indoor coordinates.
     *
     * @param x   the coordinate of the end point.
     * @param y   the coordinate of the end point.
     * @param map the map that the coordinates are relative to.
     */
    @RequiresPermission(anyOf = {"android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"})
    public DynamicPath setEndPoint(int x, int y, WFMapEntity map) throws SecurityException, PathNotFoundException {
        // map must be a MapEntity, or the cast throws ClassCastException.
        MapEntity entity = (MapEntity) map;
        long cellId = Database.getClosestCell(x, y, entity.getId());
        endPoint = new IndoorPoint(x, y, cellId);
        determinePath();
        return this;
    }

    /**
     * Sets the ending point of the path based on the outdoor coordinates.
     *
     * @param latitude  the latitude to set the path for.
     * @param longitude the longitude to set the path for.
     */
    @RequiresPermission(anyOf = {"android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"})
    public DynamicPath setEndPoint(double latitude, double longitude) throws SecurityException, PathNotFoundException {

        endPoint = new OutdoorPoint(latitude, longitude);
        determinePath();

        return this;
    }
    ///////////////////////////////////////////////////////////////////////////
    // Events
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void updatePath(LocationResult latestLocation) {
        // Queued removals are applied under the same lock the notifiers hold while iterating.
        synchronized (DynamicPath.this) {
            for (PathUpdateListener listener : removablePathUpdateListeners) {
                pathUpdateListeners.remove(listener);
            }
            removablePathUpdateListeners.clear();
        }
        // At most one worker runs at a time. Updates that arrive while it runs are dropped, not
        // queued.
        if (pathUpdater == null) {
            LocationResult request = updater.request;
            boolean shouldUpdate;
            // The first request always runs.
            if (request == null) {
                shouldUpdate = true;
            } else if (latestLocation.mapId <= 0 || latestLocation.cellId != request.cellId
                    || latestLocation.mapId != request.mapId
                    || latestLocation.coordinates.x != request.coordinates.x
                    || latestLocation.coordinates.y != request.coordinates.y) {
                // Outdoors, or the position changed since the last request.
                shouldUpdate = (latestLocation.mapId <= 0 && updater.lastLocation == null)
                        || System.currentTimeMillis() - updater.lastUpdateTime >= INDOOR_UPDATE_INTERVAL;
            } else {
                // An unchanged indoor position causes no recalculation.
                shouldUpdate = false;
            }
            if (shouldUpdate) {
                // A new LocationResult is built so the worker reads its own object rather than the
                // caller's.
                updater.request = new LocationResult(latestLocation.mapId, latestLocation.cellId,
                        latestLocation.coordinates.x, latestLocation.coordinates.y,
                        latestLocation.probability);
                // The path id is used as the thread name.
                pathUpdater = new Thread(updater, getId());
                pathUpdater.start();
            }
        }
    }

    /**
     * Does nothing. Indoor and outdoor are chosen from mapId in PathUpdater.run.
     */
    @Override
    public void onOutdoorSwitch() {
    }

    @Override
    public void onIndoorSwitch() {
    }

    @Override
    public synchronized void addPathUpdateListener(PathUpdateListener listener) {
        pathUpdateListeners.add(listener);
    }

    @Override
    public synchronized void removePathUpdateListener(PathUpdateListener listener) {
        // Takes effect only at the next updatePath.
        removablePathUpdateListeners.add(listener);
    }
    /**
     * Provides operations to create {@link DynamicPath} instances and adjust their
     * configuration.
     */
    @Keep
    public static class Builder {
        /**
         * Null when the destination cannot be turned into an IndoorPoint.
         */
        @Nullable
        private final DynamicPath path;

        public Builder(Context context, String destinationTitle) {
            path = new DynamicPath(context, destinationTitle);
        }

        public Builder(Context context, @NonNull WFMapContent destination)
                throws PathNotFoundException {
            IndoorPoint point = IndoorPoint.create(destination);
            if (point != null) {
                path = new DynamicPath(context, destination.getTitle());
                // Without a location permission the path is created with no end point, and the
                // caller must set it.
                if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // A PathNotFoundException here propagates out of the constructor.
                    path.setEndPoint(point);
                }
            } else {
                if (FeatureFlags.enabled) {
                    Log.w(DynamicPath.TAG, "Can't handle " + destination + " types");
                }
                path = null;
            }
        }

        public
        @Nullable
        DynamicPath create() {
            return path;
        }
    }

    private final class PathUpdater implements Runnable {
        @Nullable
        Location lastLocation = null;
        /**
         * Epoch milliseconds, set only by indoor runs. Both updatePath and run throttle against
         * it.
         */
        long lastUpdateTime = 0;
        LocationResult request;
        /**
         * Only a successful build notifies listeners.
         */
        private final PathBuildStatusListener buildListener = new PathBuildStatusListener() {
            @Override
            public void onBuildStarted(Path path) {
            }

            @Override
            public void onBuildError(Path path) {
            }

            @Override
            public void onBuildSuccess(Path path) {
                uiThreadHandler.post(notifier);
            }
        };

        @RequiresPermission(anyOf = {"android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION"})
        @Override
        public final void run() throws SecurityException {
            // The mode set here decides which addSegment override accepts segments during this
            // run.
            updateMode = (request.mapId > 0) ? DynamicPath.UPDATE_INDOOR : DynamicPath.UPDATE_OUTDOOR;
            // Indoors
            if ((updateMode & DynamicPath.UPDATE_INDOOR) == DynamicPath.UPDATE_INDOOR) {
                long currentTime = System.currentTimeMillis();
                if ((currentTime - lastUpdateTime) >= DynamicPath.INDOOR_UPDATE_INTERVAL) {
                    lastUpdateTime = currentTime;
                    // Inform the path system of the new point.
                    IndoorPoint point = new IndoorPoint(request.cellId);
                    // The old indoor path is dropped before the new start and end points are
                    // added.
                    resetIndoorPath();
                    try {
                        determinePath(point);
                        build();
                        // Computed on the worker thread and written under the lock, which
                        // PathNotifier also holds when it reads on the main thread.
                        boolean destinationReached = isDestinationReached();
                        synchronized (DynamicPath.this) {
                            notifier.destinationReached = destinationReached;
                        }
                        uiThreadHandler.post(notifier);
                    } catch (PathNotFoundException e) {
                        // Path not found
                        postPathFailed();
                    }
                }

            } else {
                // Uses the last-known location now, and the listener for later fixes.
                Location latestOutLocation = ServiceProvider.getOutdoorLocationProvider()
                        .getLastKnownLocation(
                        new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                updateOutdoorPath(location);
                            }
                        }
                );
                if (latestOutLocation != null) {
                    updateOutdoorPath(latestOutLocation);
                }
            }
            // Cleared last, so the next updatePath can start a new worker.
            pathUpdater = null;
        }

        private synchronized void updateOutdoorPath(Location location) {
            OutdoorPoint point = new OutdoorPoint(location.getLatitude(), location.getLongitude());
            // Moves under 10 m are ignored. The first fix is always accepted.
            if (lastLocation == null || location.distanceTo(lastLocation) >= OUTDOOR_UPDATE_DISTANCE) {
                lastLocation = location;
                resetOutdoorPath();
                try {
                    // build does not run after a PathNotFoundException.
                    determinePath(point);
                } catch (PathNotFoundException e) {
                    e.printStackTrace();
                    postPathFailed();
                    return;
                }
                build(buildListener);
            }
        }

        private void postPathFailed() {
            uiThreadHandler.post(
                    new PathNotifier() {
                        // A separate notifier is used, so the shared
                        // destinationReached flag is left unchanged.
                        @Override
                        public void run() {
                            synchronized (DynamicPath.this) {
                                // Listeners are iterated from a copy so one that adds
                                // a listener during the callback does not cause
                                // ConcurrentModificationException.
                                List<PathUpdateListener> listenersInUse =
                                        new ArrayList<>(pathUpdateListeners);
                                for (PathUpdateListener listener : listenersInUse) {
                                    listener.onPathFailed();
                                }
                            }
                        }
                    }
            );
        }

        private boolean isDestinationReached() {
            List<IndoorSegment> segments = getIndoorPath().getSegments();
            // More than one segment means the destination has not been reached.
            if (segments.size() > 1) {
                return false;
            } else {
                IndoorPoint startPoint = segments.get(0).getStartPoint();
                IndoorPoint endPoint = segments.get(0).getEndPoint();
                if (startPoint.getCell().getId() == endPoint.getCell().getId()) {
                    return true;
                } else {
                    // This is not just using the path as is since multiple cells and portals may
                    // make up the path if more than just the end points are in the list of
                    // segments. Therefore, we need to calculate the path again, but between the
                    // first point and the end point, and make sure the resulting path is short.
                    int[] excludeTypes = Weltazo.getSettings().getExcludedPortalTypes();
                    RawPath path;
                    try {
                        path = RawPathCalculator.calculatePath(startPoint.getCell().getCellId(),
                                new long[]{endPoint.getCell().getCellId()}, excludeTypes);
                    } catch (PathNotFoundException e) {
                        Log.w(DynamicPath.TAG,
                                "Failed to calculate path during checkDestinationReached.");
                        e.printStackTrace();
                        return false;
                    }

                    // Exactly two cells means start and end are adjacent, so the decision comes
                    // down to distance. The threshold of 4 is the square of 2 scaled units. For
                    // example, dX=1 and dY=1 give 2, which counts as reached; dX=2 and dY=0 give
                    // 4, which does not.
                    if (path.cellIds.length == 2) {
                        MapEntity map = Database.getMap(request.mapId);
                        float sX = request.coordinates.x * map.getScalingFactor();
                        float sY = request.coordinates.y * map.getScalingFactor();
                        float eX = endPoint.getCell().getX() * map.getScalingFactor();
                        float eY = endPoint.getCell().getY() * map.getScalingFactor();
                        // Compute the distance from start to end.
                        float dX = eX - sX;
                        float dY = eY - sY;
                        float distSqd = dY * dY + dX * dX;
                        if (distSqd < DESTINATION_DISTANCE_THRESHOLD_SQUARED) {
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            }
        }
    }

    private class PathNotifier implements Runnable {
        boolean destinationReached;

        @Override
        public void run() {
            // Listeners run while this lock is held. They iterate a copy so they can add listeners
            // during the callback.
            synchronized (DynamicPath.this) {
                List<PathUpdateListener> listenersInUse =
                        new ArrayList<>(pathUpdateListeners);
                for (PathUpdateListener listener : listenersInUse) {
                    if (destinationReached) {
                        listener.onPathEnd(DynamicPath.this);
                    } else {
                        listener.onPathUpdated(DynamicPath.this);
                    }
                }
            }
        }
    }
}
