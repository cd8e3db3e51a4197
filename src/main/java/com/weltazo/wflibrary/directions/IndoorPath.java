package com.weltazo.wflibrary.directions;

import android.graphics.Rect;
import android.support.annotation.Keep;

import com.weltazo.wflibrary.map.Overlay;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the individual segments that make up a path based on the floors that are traversed.
 */
@Keep
public class IndoorPath {
    /**
     * Only grows. Nothing here resets it.
     */
    private float cost = 0;
    private final List<IndoorSegment> segments = new ArrayList<>();

    ///////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////

    public void addSegment(IndoorSegment segment) {
        segments.add(segment);
    }

    public void addCost(float costAddition) {
        cost += costAddition;
    }

    public float getCost() {
        return cost;
    }

    /**
     * Gets the segments on the map with the specified map identifier.
     *
     * @param mapId identifier of the map to get the segments of.
     * @return the segments on the map.
     */
    public List<IndoorSegment> getSegments(long mapId) {
        // Returns a new list each call, in insertion order.
        List<IndoorSegment> sameFloorSegments = new ArrayList<>();
        for (IndoorSegment segment : segments) {
            if (segment.getMapId() == mapId) {
                sameFloorSegments.add(segment);
            }
        }
        return sameFloorSegments;
    }

    /**
     * Gets all segments that make up this path.
     *
     * @return all segments.
     */
    public List<IndoorSegment> getSegments() {
        // A copy, so callers cannot change the path's own list. The segments themselves are
        // shared.
        List<IndoorSegment> segs = new ArrayList<>();
        segs.addAll(segments);
        return segs;
    }

    public List<Overlay> getDrawables(long mapId,
                                           Rect requestBounds,
                                           List<Overlay> collector) {
        for (IndoorSegment segment : segments) {
            if (segment.getMapId() == mapId) {
                Overlay overlay = segment.getDrawable();
                // Only overlays whose bounds intersect requestBounds are added. collector is
                // appended to, not cleared, and is returned.
                if (Rect.intersects(requestBounds, overlay.getBounds())) {
                    collector.add(overlay);
                }
            }
        }
        return collector;
    }
}
