package com.weltazo.wflibrary.map;

import com.weltazo.wflibrary.directions.IndoorPoint;
import com.weltazo.wflibrary.directions.IndoorSegment;
import com.weltazo.wflibrary.directions.Path;

/**
 * Callback interface for the indoor routes and the map.
 */

public interface IndoorRouteCallback {

    /**
     * Returns the indoor path.
     *
     * @param path {@link com.weltazo.wflibrary.directions.Path} if the path is found, null otherwise.
     */
    void onPathFound(Path path);

    /**
     * Returns whether it's ok to use {@link IndoorSegment} in the search.
     *
     * Use this method to control the indoor routes in the map.
     *
     * @param segment The {@link IndoorSegment} to enquire about.
     * @return true if the segment may be used
     */
    boolean canUseSegment(IndoorSegment segment);

    /**
     * Invoked whenever user clicks on the {@link IndoorSegment} in the map.
     *
     * @param segment The {@link IndoorSegment} clicked on by the user.
     * @param point {@link IndoorPoint} created at the segment.
     */
    void onSegmentSelected(IndoorSegment segment, IndoorPoint point);
}
