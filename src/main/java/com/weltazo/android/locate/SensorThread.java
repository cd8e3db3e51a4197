/*
 * A looper thread that hosts the motion detector's accelerometer callbacks, so readings are
 * handled off the caller's thread until the looper quits.
 */
package com.weltazo.android.locate;

import android.os.Handler;
import android.os.Looper;

final class SensorThread extends Thread {
    final MotionDetector detector;

    SensorThread(final MotionDetector detector, final String name) {
        super(name);
        this.detector = detector;
    }

    @Override
    public final void run() {
        Looper.prepare();
        // Must follow Looper.prepare so the Handler binds to this thread's looper.
        this.detector.handler = new Handler();
        android.os.Process.setThreadPriority(10);
        // Sensor type 1 is the accelerometer and rate 1 is SENSOR_DELAY_GAME; the priority of 10
        // set above is the background priority.
        this.detector.sensorManager.registerListener(this.detector.accelerometerListener, this.detector.sensorManager.getDefaultSensor(1), 1, this.detector.handler);
        Looper.loop();
    }
}
