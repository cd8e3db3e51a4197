package com.weltazo.wflibrary.directions;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * Outdoor segment of a path. It uses two {@link OutdoorPoint} to describe the path.
 *
 * @see OutdoorSegment#OutdoorSegment(OutdoorPoint, OutdoorPoint)
 */
@Keep
public class OutdoorSegment implements PathSegment
{
    /**
     * The JSON objects "start_location" and "end_location" are read as OutdoorPoints, using their
     * "lat" and "lng" keys.
     */
    @SerializedName("start_location")
    private final OutdoorPoint startPoint;
    @SerializedName("end_location")
    private final OutdoorPoint endPoint;

    private DirectionsPoint nextPoint;
    private DirectionsPoint previousPoint;

    /**
     * Creates a new OutdoorSegment.
     *
     * @param start {@code OutdoorPoint} where the OutdoorSegment begins.
     * @param end {@code OutdoorPoint} where the OutdoorSegment ends.
     */
    public OutdoorSegment(final OutdoorPoint start, final OutdoorPoint end)
    {
        this.startPoint = start;
        // Previous and next default to this segment's own endpoints until a neighbouring segment
        // is linked.
        this.previousPoint = start;
        this.endPoint = end;
        this.nextPoint = end;
    }

    @Override
    public long getMapId() {
        // This always returns 0, whatever mapIds the endpoints carry.
        return 0;
    }

    @Override
    public void setNextPoint(DirectionsPoint point) {
        nextPoint = point;
    }

    @Override
    public void setPreviousPoint(DirectionsPoint point) {
        previousPoint = point;
    }

    @Override
    public OutdoorPoint getStartPoint() {
        return startPoint;
    }

    @Override
    public OutdoorPoint getEndPoint() {
        return endPoint;
    }

    @Override
    public String toString() {
        // Two points at mapId 0 give, for example, "[1.5,2.0 [0]; 3.0,4.0 [0]]".
        return "[" + startPoint + "; " + endPoint + "]";
    }
}
