/*
 * A route segment that knows its map and its start and end points, and is linked to neighbouring
 * segments' points.
 */
package com.weltazo.wflibrary.directions;

import android.support.annotation.Keep;

@Keep
public interface PathSegment {

    /**
     * Path treats zero as an outdoor segment and any other value as an indoor map.
     */
    long getMapId();

    void setNextPoint(DirectionsPoint point);

    void setPreviousPoint(DirectionsPoint point);

    DirectionsPoint getStartPoint();

    DirectionsPoint getEndPoint();
}
