package com.weltazo.wflibrary.directions;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.Keep;

import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.content.WFMapEntity;
import com.weltazo.wflibrary.database.Database;
import com.weltazo.wflibrary.pathfinder.PathNotFoundException;
import com.weltazo.wflibrary.pathfinder.RawPath;
import com.weltazo.wflibrary.pathfinder.RawPathCalculator;

/**
 * Indoor segment of a path. This segment is used for printing paths on top
 * of a map. It stores all segment information and drawing information (a {@link AnimatedPathOverlay})
 * for drawing the indoor paths.
 */
@Keep
public class IndoorSegment implements PathSegment
{
    private AnimatedPathOverlay drawable;
    private DirectionsPointType startPointType = DirectionsPointType.NOTHING;
    private DirectionsPointType endPointType = DirectionsPointType.NOTHING;
    /**
     * This is volatile so that a change made by setActive on one thread is seen by readers on
     * other threads.
     */
    private volatile boolean active = false;
    private final long mapId;
    private final IndoorPoint startPoint;
    private DirectionsPoint previousPoint;
    private final IndoorPoint endPoint;
    private DirectionsPoint nextPoint;
    private float cost;

    /**
     * Segment types can be used to represent the start and the end
     * coordinates of this segment.
     */
    @Keep
    public enum DirectionsPointType
    {
        STAIRS, ESCALATOR, ELEVATOR, RAMP, BUILDING_PORTAL, OUTDOOR_PORTAL, START_ICON, END_ICON, WAYPOINT, NOTHING
    }

    /**
     * Creates a new segment for a path.
     *
     * @param start start point of the segment.
     * @param end end point of the segment.
     * @param cost cost of the segment.
     * @throws IllegalArgumentException when the mapId of the start and end point differ.
     */
    public IndoorSegment(IndoorPoint start, IndoorPoint end, float cost)
    {
        // A segment must lie on a single map, and mapId is taken from the start point only after
        // this check.
        if (start.getMapId() != end.getMapId())
        {
            //This should not happen
            throw new IllegalArgumentException("Segments are restricted to one map");
        }

        this.mapId = start.getMapId();
        this.startPoint = start;
        // Previous and next default to this segment's own start and end until setPreviousPoint or
        // setNextPoint links a neighbour.
        this.previousPoint = start;
        this.endPoint = end;
        this.nextPoint = end;
        this.cost = cost;
    }

    /**
     * Create a drawable for this segment. It can be used to to draw this segment on a map.
     *
     * @param context context used to create the {@link AnimatedPathOverlay}.
     */
    void createDrawable(Context context)
    {
        // The path is drawn backwards: it moves to the end point, adds the raw path coordinates
        // from the last index to the first, and finishes at the start point.
        final GraphicsPath path = new GraphicsPath();
        final Point endPoint = this.endPoint.getPoint();
        path.moveTo(endPoint.x, endPoint.y);

        RawPath rawPath;
        // Portal types listed in the settings are passed to the calculator so the route avoids
        // them.
        int[] excludedPortalTypes = Weltazo.getSettings().getExcludedPortalTypes();
        try
        {
            rawPath = RawPathCalculator.calculatePath(startPoint.getCell().getCellId(),
                    new long[] {this.endPoint.getCell().getCellId()}, excludedPortalTypes);
        }
        catch (PathNotFoundException e)
        {
            e.printStackTrace();
            // When no path is found the drawable stays null, so callers of getDrawable must handle
            // null.
            this.drawable = null;
            return;
        }

        // The loop is bounded by cellIds.length, so xCoordinates and yCoordinates must be at least
        // that long.
        for (int i = rawPath.cellIds.length - 1; i >= 0; i--)
        {
            path.lineTo(rawPath.xCoordinates[i], rawPath.yCoordinates[i]);
        }
        final Point startPoint = this.startPoint.getPoint();
        path.lineTo(startPoint.x, startPoint.y);

        drawable = new AnimatedPathOverlay(context, path, this);
    }

    /**
     * Get the cost of this segment.
     */
    public float getCost()
    {
        return cost;
    }

    /**
     * Get drawable which can be used to draw this segment on a map.
     */
    public AnimatedPathOverlay getDrawable()
    {
        return drawable;
    }

    /**
     * Get the type of the end point of this segment.
     */
    public DirectionsPointType getEndPointType()
    {
        return endPointType;
    }

    void setEndPointType(DirectionsPointType endPointType)
    {
        this.endPointType = endPointType;
    }

    /**
     * Get the type of the start point of this segment.
     */
    public DirectionsPointType getStartPointType()
    {
        return startPointType;
    }

    void setStartPointType(DirectionsPointType startPointType)
    {
        this.startPointType = startPointType;
    }

    @Override
    public long getMapId() {
        return mapId;
    }

    public DirectionsPoint getNextPoint() {
        return nextPoint;
    }

    @Override
    public void setNextPoint(DirectionsPoint point) {
        nextPoint = point;
    }

    @Override
    public IndoorPoint getStartPoint() {
        return startPoint;
    }

    @Override
    public IndoorPoint getEndPoint() {
        return endPoint;
    }

    public DirectionsPoint getPreviousPoint() {
        return previousPoint;
    }

    @Override
    public void setPreviousPoint(DirectionsPoint point) {
        previousPoint = point;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Marks this segment as active or inactive.
     *
     * @param active {@code true} to mark the segment as active.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Get the map to which this points to (the map of the next point).
     * The map is looked up in the database.
     *
     * @return map to which this points to.
     */
    public WFMapEntity getNextMap() {
        // Each call looks the map up in the Database again. Until setNextPoint is called,
        // nextPoint is the end point, so this returns the segment's own map.
        return Database.getMap(nextPoint.getMapId());
    }
}
