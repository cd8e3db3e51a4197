package com.weltazo.wflibrary.directions;

import android.content.Context;
import android.location.Location;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.util.Log;

import com.google.android.gms.location.LocationListener;
import com.weltazo.android.locate.LocationEntity;
import com.weltazo.sdk.FeatureFlags;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.wflibrary.content.MapEntity;
import com.weltazo.wflibrary.content.WFMapContent;
import com.weltazo.wflibrary.content.WFMapEntity;
import com.weltazo.wflibrary.database.Database;
import com.weltazo.wflibrary.marker.LocationResult;
import com.weltazo.wflibrary.pathfinder.PathNotFoundException;

import java.util.ArrayList;
import java.util.List;

/**
 * The StaticPath is an implementation of {@link Path} that calculates a path before use and does
 * not adjust to changes in the user's location. It is the most basic kind of {@link Path}.
 */
@Keep
public class StaticPath extends Path {
    private static final String TAG = StaticPath.class.getSimpleName();

    /**
     * Every point after the start, in order, so updateUserStartPoint can replay them after a new
     * start. The start point itself is not stored.
     */
    private final List<DirectionsPoint> points = new ArrayList<>();

    /** True while setStartPointAsUser waits for the listener to set the start. */
    private boolean userStartPending;

    /** True when the stored points are to be replayed once the pending user start is set. */
    private boolean replayOnUserStart;

    public StaticPath(Context context, String id) {
        super(context, id, IndoorSegment.DirectionsPointType.START_ICON);
    }

    /**
     * Sets the static path start point as the specified content
     * @param content The indoor content
     * @return This path object for further method calls
     */
    public StaticPath setStartPoint(@NonNull WFMapContent content) throws PathNotFoundException {
        // The start can be set only once; clearPath allows it again.
        checkNotStarted();

        IndoorPoint point = pointOf(content);
        addPoint(point);
        return this;
    }

    /**
     * Sets the static path start point as the specified point
     * @param x X position in image space (separate coordinate system from lat/lon)
     * @param y Y position in image space (separate coordinate system from lat/lon)
     * @param mapId ID of map containing point
     */
    public StaticPath setStartPoint(int x, int y, long mapId) throws PathNotFoundException {
        checkNotStarted();

        // Snaps the image position to the nearest cell of that map. Routing works on cells, while
        // the point keeps x and y.
        long cellId = Database.getClosestCell(x, y, mapId);
        IndoorPoint point = new IndoorPoint(x, y, cellId);
        addPoint(point);
        return this;
    }

    /**
     * Sets the static path start point as the specified point
     * @param x X position in image space (separate coordinate system from lat/lon)
     * @param y Y position in image space (separate coordinate system from lat/lon)
     * @param map Map containing point
     */
    public StaticPath setStartPoint(int x, int y, WFMapEntity map) throws PathNotFoundException {
        // The map must be a MapEntity; only its ID is used.
        return setStartPoint(x, y, ((MapEntity) map).getId());
    }

    /**
     * Sets the static path start point as an outdoor point
     * @param latitude latitude of the location
     * @param longitude longitude of the location
     */
    public StaticPath setStartPoint(double latitude, double longitude) throws PathNotFoundException {
        checkNotStarted();

        OutdoorPoint point = new OutdoorPoint(latitude, longitude);
        addPoint(point);
        return this;
    }

    /**
     * Sets the static path start point as the current user location
     */
    @RequiresPermission(anyOf = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"})
    public StaticPath setStartPointAsUser() throws SecurityException, PathNotFoundException {
        checkNotStarted();

        userStartPending = false;
        // A map ID above 0 means the last fix is indoors, so the start is its cell.
        LocationEntity location = ServiceProvider.getLocationProvider().getLastResult();
        if (location.mapId > 0) { // Indoor
            addPoint(new IndoorPoint(location.cellId));
        } else { // Outdoor
            // The listener sets the start later if no last known location is available now.
            Location outdoorLocation = ServiceProvider.getOutdoorLocationProvider().getLastKnownLocation(new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    try {
                        setStartPoint(location.getLatitude(), location.getLongitude());
                        userStartPending = false;
                        if (replayOnUserStart) {
                            replayOnUserStart = false;
                            replayPoints();
                        }
                    } catch (PathNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });

            // With no last known location the path stays unstarted here. Until the listener sets
            // the start, addWaypoint and setEndPoint throw from checkStarted.
            if (outdoorLocation != null) {
                setStartPoint(outdoorLocation.getLatitude(), outdoorLocation.getLongitude());
            } else {
                userStartPending = true;
            }
        }
        return this;
    }

    /**
     * Adds a waypoint to the static path
     * @param content The indoor content
     * @return This path object for further method calls
     */
    public StaticPath addWaypoint(@NonNull WFMapContent content) throws PathNotFoundException {
        checkStarted();

        IndoorPoint point = pointOf(content);
        // Stored before routing, so it stays in the list even if routing to it throws.
        points.add(point);
        addPoint(point);
        return this;
    }

    /**
     * Adds a waypoint to the path
     * @param x X position in image space (separate coordinate system from lat/lon)
     * @param y Y position in image space (separate coordinate system from lat/lon)
     * @param mapId ID of map containing point
     */
    public StaticPath addWaypoint(int x, int y, long mapId) throws PathNotFoundException {
        checkStarted();

        long cellId = Database.getClosestCell(x, y, mapId);
        IndoorPoint point = new IndoorPoint(x, y, cellId);
        points.add(point);
        addPoint(point);
        return this;
    }

    /**
     * Adds a waypoint to the path
     * @param x X position in image space (separate coordinate system from lat/lon)
     * @param y Y position in image space (separate coordinate system from lat/lon)
     * @param map Map containing point
     */
    public StaticPath addWaypoint(int x, int y, WFMapEntity map) throws PathNotFoundException {
        checkStarted();

        long cellId = Database.getClosestCell(x, y, ((MapEntity) map).getId());
        IndoorPoint point = new IndoorPoint(x, y, cellId);
        points.add(point);
        addPoint(point);
        return this;
    }

    /**
     * Adds an outdoor waypoint to path
     */
    public StaticPath addWaypoint(double latitude, double longitude) throws PathNotFoundException {
        checkStarted();

        OutdoorPoint point = new OutdoorPoint(latitude, longitude);
        points.add(point);
        addPoint(point);
        return this;
    }

    /**
     * Sets the end point of the path.
     * @param content The indoor content
     * @return This path object for further method calls
     */
    public StaticPath setEndPoint(@NonNull WFMapContent content) throws PathNotFoundException {
        checkStarted();

        IndoorPoint point = pointOf(content);
        points.add(point);
        addPoint(point);
        // Marks the last indoor segment with the end icon and redraws it.
        createEndOfPathIcon();
        return this;
    }

    /**
     * Sets the end point of the path.
     * @param x X position in image space (separate coordinate system from lat/lon)
     * @param y Y position in image space (separate coordinate system from lat/lon)
     * @param mapId ID of map containing point
     */
    public StaticPath setEndPoint(int x, int y, long mapId) throws PathNotFoundException {
        checkStarted();

        long cellId = Database.getClosestCell(x, y, mapId);

        if (FeatureFlags.enabled) {
            Log.d(TAG, "end point = " + x + "," + y);
            Log.d(TAG, "cell = " + cellId);
        }

        IndoorPoint point = new IndoorPoint(x, y, cellId);
        points.add(point);
        addPoint(point);

        createEndOfPathIcon();
        return this;
    }

    /**
     * Sets the end point of the path.
     * @param x X position in image space (separate coordinate system from lat/lon)
     * @param y Y position in image space (separate coordinate system from lat/lon)
     * @param map Map containing point
     */
    public StaticPath setEndPoint(int x, int y, WFMapEntity map) throws PathNotFoundException {
        checkStarted();

        long cellId = Database.getClosestCell(x, y, ((MapEntity) map).getId());

        if (FeatureFlags.enabled) {
            Log.d(TAG, "end point = " + x + "," + y);
            Log.d(TAG, "cell = " + cellId);
        }

        IndoorPoint point = new IndoorPoint(x, y, cellId);
        points.add(point);
        addPoint(point);

        createEndOfPathIcon();
        return this;
    }

    /**
     * Sets the end point of the path as an outdoor point.
     * @param latitude latitude of the location
     * @param longitude longitude of the location
     */
    public StaticPath setEndPoint(double latitude, double longitude) throws PathNotFoundException {
        checkStarted();

        OutdoorPoint point = new OutdoorPoint(latitude, longitude);
        points.add(point);
        // No end icon here; only an indoor last segment gets one.
        addPoint(point);

        return this;
    }

    /**
     * Updates the starting point of the path to the user's current location.
     * The stored waypoints and end point are then added again after it.
     */
    @RequiresPermission(anyOf = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"})
    public void updateUserStartPoint() throws SecurityException, PathNotFoundException {
        // Nothing to replay until a waypoint or end point exists.
        if (points == null || points.isEmpty()) {
            return;
        }

        // Clearing first lets setStartPointAsUser pass its not-started check.
        clearPath();
        replayOnUserStart = false;
        setStartPointAsUser();

        // If the start waits for the listener, the points are replayed once it is set.
        if (userStartPending) {
            replayOnUserStart = true;
            return;
        }

        replayPoints();
    }

    /**
     * Adds the stored waypoints and end point again after the start point.
     */
    private void replayPoints() throws PathNotFoundException {
        // All but the last point are replayed as waypoints; a map ID of 0 marks an outdoor point.
        for (int i = 0; i < points.size() - 1; i++) {
            DirectionsPoint point = points.get(i);

            if (point.getMapId() == 0) { // Outdoor
                addPoint((OutdoorPoint) point);
            } else { // Indoor
                addPoint((IndoorPoint) point);
            }
        }

        DirectionsPoint endPoint = points.get(points.size() - 1);
        if (endPoint.getMapId() == 0) { // Outdoor
            addPoint((OutdoorPoint)endPoint);
        } else { // Indoor
            addPoint((IndoorPoint)endPoint);
        }

        // Only takes effect when the last segment is indoors.
        createEndOfPathIcon();
    }

    @Override
    public void onIndoorSwitch() {

    }

    @Override
    public void onOutdoorSwitch() {

    }

    /**
     * A static path ignores location updates, indoor and outdoor switches and listeners.
     */
    @Override
    public void updatePath(LocationResult location) {

    }

    @Override
    public void addPathUpdateListener(PathUpdateListener pathUpdateListener) {

    }

    @Override
    public void removePathUpdateListener(PathUpdateListener pathUpdateListener) {

    }
}
