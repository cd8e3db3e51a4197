/*
 * Two-method callback for a clicked IndoorSegment and for a portal point on a segment. NULL
 * returns false from onPathClick and does nothing for portal clicks.
 */
package com.weltazo.wflibrary.map;

import android.support.annotation.Keep;

import com.weltazo.wflibrary.directions.IndoorPoint;
import com.weltazo.wflibrary.directions.IndoorSegment;

@Keep
public interface WFOnPathClickListener {
    WFOnPathClickListener NULL = new WFOnPathClickListener() {
        @Override
        public final boolean onPathClick(IndoorSegment indoorSegment) {
            // Reports false for every segment.
            return false;
        }

        @Override
        public final void onIndoorPortalClick(IndoorSegment indoorSegment, IndoorPoint indoorPoint) {

        }
    };

    boolean onPathClick(IndoorSegment indoorSegment);

    void onIndoorPortalClick(IndoorSegment indoorSegment, IndoorPoint indoorPoint);
}
