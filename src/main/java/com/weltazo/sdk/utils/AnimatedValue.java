/*
 * Interpolates a float from a start to an end value over 300 ms of uptime, shaped by an
 * accelerate-decelerate curve. start() sets the range and time window, and getValue() is then
 * polled per frame with the drawing time.
 */
package com.weltazo.sdk.utils;

import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Interpolates a float value between a start and an end value over a fixed duration.
 */
public final class AnimatedValue {
    private final long duration = 300L;
    private final Interpolator interpolator;
    private long startTime;
    public long endTime;

    private float startValue;
    private float endValue;

    public AnimatedValue() {
        this(new AccelerateDecelerateInterpolator());
    }

    private AnimatedValue(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public final void start(float value, float result) {
        startValue = value;
        endValue = result;
        startTime = SystemClock.uptimeMillis();
        // endTime is in SystemClock.uptimeMillis() units, so drawing times passed to getValue must
        // use the same clock.
        endTime = startTime + duration;
    }

    public final boolean isFinished() {
        synchronized (this) {
            return SystemClock.uptimeMillis() >= endTime;
        }
    }

    public final float getValue(long drawingTime) {
        synchronized (this) {
            // Completion is judged by the current clock, not by drawingTime.
            if (isFinished()) {
                return endValue;
            }
            // For example, with start 1000, drawingTime 1150 gives 0.5, the curve keeps 0.5, and 0
            // to 10 yields 5.
            float fraction = (drawingTime - startTime) / (float) duration;
            fraction = interpolator.getInterpolation(fraction);
            return startValue + (endValue - startValue) * fraction;
        }
    }
}
