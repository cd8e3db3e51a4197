package com.weltazo.wflibrary.directions;

import android.support.annotation.Keep;

/**
 * Represents a point along a {@link Path} that defines a point on the map.
 */
@Keep
public interface DirectionsPoint {

    /**
     * Returns the map identifier
     */
    long getMapId();

}
