package com.weltazo.wflibrary.directions;

import android.graphics.PointF;

import java.util.ArrayList;

/**
 * Defines a {@link android.graphics.Path} that records the raw data it represents.
 */
class GraphicsPath extends android.graphics.Path {

    private static final String TAG = GraphicsPath.class.getSimpleName();
    // Points that make up the path that matches the order they were added with.
    private final ArrayList<Point> points;

    public GraphicsPath() {
        super();
        points = new ArrayList<>();
    }

    @Override
    public void moveTo(float x, float y) {
        // The point is recorded before delegating, so points keep the order of the drawing calls.
        // Only moveTo and lineTo are recorded; other Path operations change the drawing without
        // adding points.
        points.add(new Point(x, y, Point.Type.MOVE_TO));
        super.moveTo(x, y);
    }

    @Override
    public void lineTo(float x, float y) {
        points.add(new Point(x, y, Point.Type.LINE_TO));
        super.lineTo(x, y);
    }

    /**
     * Stores the points along a {@link GraphicsPath} and how they should be traversed. A
     * {@link Point.Type#MOVE_TO} means that the traversal should pick up the line from this point
     * and start drawing lines until the next {@link Point.Type#MOVE_TO}.
     */
    private static class Point extends PointF {
        public final Type type;

        private enum Type {
            MOVE_TO,
            LINE_TO
        }

        public Point(float x, float y, Type type) {
            super(x, y);
            this.type = type;
        }
    }

}
