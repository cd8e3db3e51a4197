/*
 * Keeps outdoor segments in the order they are added, with a travel mode that starts as walking,
 * and returns copies of the segment list or the ordered points those segments pass through.
 */
package com.weltazo.wflibrary.directions;

import java.util.ArrayList;
import java.util.List;

public class OutdoorPath {
    private OutdoorPathMode mode = OutdoorPathMode.WALKING;
    private final List<OutdoorSegment> segments = new ArrayList<>();


    public enum OutdoorPathMode {
        DRIVING ("driving"), WALKING ("walking");

        public final String value;

        OutdoorPathMode(final String v) {
            value = v;
        }
    }

    public void setMode(OutdoorPathMode mode) {
        this.mode = mode;
    }

    public OutdoorPathMode getMode() {
        return mode;
    }

    public void addSegment(final OutdoorSegment segment) {
        segments.add(segment);
    }

    /**
     * Builds a new list on each call, so changing the returned list does not change this path's
     * own list.
     */
    public List<OutdoorSegment> getSegments() {
        final List<OutdoorSegment> segments = new ArrayList<>();
        segments.addAll(this.segments);
        return segments;
    }

    /**
     * Adds each segment's start point, then only the last segment's end point: segments A-B and
     * B-C give A, B, C. With no segments the list is empty.
     */
    public List<OutdoorPoint> getPoints() {
        final List<OutdoorPoint> points = new ArrayList<>();

        if (!segments.isEmpty()) {
            for (final OutdoorSegment segment : segments) {
                points.add(segment.getStartPoint());
            }

            points.add(segments.get(segments.size() - 1).getEndPoint());
        }

        return points;
    }
}
