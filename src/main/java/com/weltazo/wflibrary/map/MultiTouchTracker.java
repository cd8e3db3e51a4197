/*
 * Measures two-finger gestures from the MotionEvent held in event. Pinch span is the distance
 * between the first two pointers, and rotation is the signed angle between the pointer-to-pointer
 * vector now and at the previous call. Both read pointer indices 0 and 1, so event must hold at
 * least two pointers before either method is called.
 */
package com.weltazo.wflibrary.map;

import android.graphics.PointF;
import android.view.MotionEvent;

class MultiTouchTracker {

    private static final String TAG = MultiTouchTracker.class.getSimpleName();

    int pointerCount = 0;
    MotionEvent event;

    float previousRotation;
    boolean isTracking = false;

    final PointF focusPoint = new PointF(0, 0);

    float startSpan;
    float previousSpan;

    boolean isRotating = false;
    boolean isScaling = false;
    float spanDelta;
    PointF previousVector;

    final MapZoomListener listener;

    public MultiTouchTracker(MapZoomListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the signed angle, in degrees from -180 to 180, between the current vector (pointer 0
     * minus pointer 1) and the one from the previous call. The current vector is stored before
     * returning, so the next call measures from it.
     */
    final float getRotationDegrees() {
        float[] x = new float[2];
        x[0] = this.event.getX(0);
        x[1] = this.event.getX(1);

        float[] y = new float[2];
        y[0] = this.event.getY(0);
        y[1] = this.event.getY(1);

        final PointF vector = new PointF(x[0] - x[1], y[0] - y[1]);

        final PointF previousVector = this.previousVector;
        this.previousVector = vector;

        // With no earlier vector there is nothing to compare against, so the first call reports 0.
        if (previousVector == null) return 0;

        // a is the dot product and b the 2D cross product: the angle's size comes from a divided
        // by both lengths, and its sign from b. Example: previous (1,0) and current (0,1) give a =
        // 0 and b = -1, so cos = 0, which is 90 degrees, negated to -90.
        float a = vector.x * previousVector.x + vector.y * previousVector.y;
        float b = vector.x * previousVector.y - vector.y * previousVector.x;
        float c = (float) Math.sqrt(vector.x * vector.x + vector.y * vector.y);
        float d = (float) Math.sqrt(previousVector.x * previousVector.x + previousVector.y * previousVector.y);

        float cos = a / (c * d);

        // Fix rounding errors
        if(cos > 1)
            cos = 1;
        else if(cos < -1)
            cos = -1;

        // acos yields 0 to 180 degrees; the sign of b then sets the direction.
        float degrees = (float) (Math.acos(cos) * 180 / Math.PI);

        if(b < 0)
            degrees = -degrees;

        return degrees;
    }

    static PointF createZeroPoint() {
        return new PointF(0, 0);
    }

    /**
     * Euclidean distance between pointers 0 and 1: a 3-by-4 offset gives 5.
     */
    final float getPinchSpan() {
        float x = this.event.getX(0) - this.event.getX(1);
        float y = this.event.getY(0) - this.event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
    
}
