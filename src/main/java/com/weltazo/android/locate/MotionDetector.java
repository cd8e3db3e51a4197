/*
 * Detects walking-like motion from accelerometer readings. Each reading's three axes become a
 * score, which is averaged with the two previous scores. When the trend of that smoothed score
 * turns, the swing since the last turning point is checked for size, for consistency with the
 * previous swing and for spacing in time. Accepted turns count as reversals. More than two
 * reversals, each within 3 s of the previous one, latch moving to true, and isMoving reads that
 * flag under the shared lock.
 */
package com.weltazo.android.locate;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

public class MotionDetector {
    static final String LOG_TAG;
    /**
     * The swing measured at the previous trend change, used to judge whether the next swing is
     * consistent.
     */
    float lastAmplitude;
    /**
     * Holds 1 or 0 for the direction of the last accepted turn, or -1 after a rejected swing.
     */
    int direction;
    int reversalCount;
    /**
     * The sensor timestamp, in nanoseconds, of the last accepted reversal, or 0 after a reset.
     */
    long lastReversalTime;
    boolean firstReversal;
    boolean moving;
    final SensorEventListener accelerometerListener;
    final SensorManager sensorManager;
    float smoothedValue;
    float lastPeakValue;
    int lastDirection;
    /**
     * The three newest scores, with index 0 the newest.
     */
    final float[] recentAverages;
    Handler handler;
    final Object lock;

    static {
        LOG_TAG = MotionDetector.class.getSimpleName();
    }

    /**
     * Does not start sensing; SensorThread sets the handler and registers the listener.
     */
    public MotionDetector(final Context context) {
        this.accelerometerListener = this.new AccelerometerListener();
        this.smoothedValue = 0.0f;
        this.lastPeakValue = 0.0f;
        this.lastDirection = 0;
        this.recentAverages = new float[3];
        this.handler = null;
        this.lock = new Object();
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public final boolean isMoving() {
        synchronized (this.lock) {
            return this.moving;
        }
    }

    private final class AccelerometerListener implements SensorEventListener {
        @Override
        public final void onAccuracyChanged(final Sensor sensor, final int n) {
        }

        @Override
        public final void onSensorChanged(final SensorEvent sensorEvent) {
            // Type 1 is the accelerometer.
            if (sensorEvent.sensor.getType() == 1) {
                final float[] values = sensorEvent.values;
                final long timestamp = sensorEvent.timestamp;
                float recentSum = 0.0f;
                for (int i = 0; i < 3; ++i) {
                    // Each axis maps to 240 - 30·|a|. At rest, readings of 0, 0 and 9.81 give
                    // scores of 240, 240 and -54.3, which average to 141.9.
                    recentSum += -30.0f * Math.abs(values[i]) + 240.0f;
                }
                float recentAverage = 0.0f;
                // Sums the two previous scores while shifting them back, then adds the new score,
                // so the result is the mean of the three newest: 140, 150 and 160 give 150.
                for (int j = 2; j > 0; --j) {
                    recentAverage += MotionDetector.this.recentAverages[j - 1];
                    MotionDetector.this.recentAverages[j] = MotionDetector.this.recentAverages[j - 1];
                }
                MotionDetector.this.recentAverages[0] = recentSum / 3.0f;
                recentAverage = (recentAverage + MotionDetector.this.recentAverages[0]) / 3.0f;
                final int direction = recentAverage > MotionDetector.this.smoothedValue ? 1 : (recentAverage < MotionDetector.this.smoothedValue ? -1 : 0);
                // Ranges from -2 to 2 and is non-zero whenever the trend turns, including a turn
                // to or from flat.
                final int directionChange = direction - MotionDetector.this.lastDirection;
                // Resets the count once 3 s pass without an accepted reversal. Because
                // lastReversalTime becomes 0, the reset repeats on each reading until the next
                // accepted reversal.
                if ((timestamp - MotionDetector.this.lastReversalTime) / 1000000L >= 3000L) {
                    MotionDetector.this.reversalCount = 0;
                    MotionDetector.this.lastReversalTime = 0L;
                }
                if (Math.abs(directionChange) > 0) {
                    final int newDirection = (Math.signum(directionChange) > 0.0f) ? 1 : 0;
                    // The swing between the last recorded turning point and the previous smoothed
                    // value. Swings of 30 or less are ignored here but still become lastAmplitude.
                    final float peakDelta = Math.abs(MotionDetector.this.smoothedValue - MotionDetector.this.lastPeakValue);
                    if (peakDelta > 30.0f) {
                        // Together these require the swing to lie strictly between two thirds of
                        // the previous swing and three times it, e.g. between 40 and 180 after a
                        // swing of 60.
                        final boolean validSpacing = peakDelta > 2.0f * MotionDetector.this.lastAmplitude / 3.0f;
                        final boolean validRange = MotionDetector.this.lastAmplitude > peakDelta / 3.0f;
                        // True when the stored direction equals newDirection or is -1.
                        final boolean newDirectionFlipped = MotionDetector.this.direction != 1 - newDirection;
                        if (validSpacing && validRange && newDirectionFlipped) {
                            long timeSince = 0L;
                            if (MotionDetector.this.reversalCount == 0) {
                                MotionDetector.this.firstReversal = true;
                            } else {
                                timeSince = (timestamp - MotionDetector.this.lastReversalTime) / 1000000L;
                            }
                            // The first reversal after a reset counts immediately; later ones need
                            // 250 ms since the previous accepted reversal.
                            if (timeSince >= 250L || MotionDetector.this.firstReversal) {
                                ++MotionDetector.this.reversalCount;
                                MotionDetector.this.direction = newDirection;
                                MotionDetector.this.lastReversalTime = timestamp;
                                MotionDetector.this.firstReversal = false;
                            }
                            MotionDetector.this.direction = newDirection;
                        } else {
                            // Setting -1 lets the next qualifying swing pass the direction test.
                            MotionDetector.this.direction = -1;
                        }
                        MotionDetector.this.lastPeakValue = MotionDetector.this.smoothedValue;
                    }
                    MotionDetector.this.lastAmplitude = peakDelta;
                }
                MotionDetector.this.smoothedValue = recentAverage;
                MotionDetector.this.lastDirection = direction;
                if (MotionDetector.this.reversalCount > 2) {
                    synchronized (MotionDetector.this.lock) {
                        MotionDetector.this.moving = true;
                    }
                }
            }
        }
    }
}
