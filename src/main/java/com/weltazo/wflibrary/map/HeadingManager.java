/*
 * Produces the map rotation from the rotation-vector sensor, turned into a true heading by
 * subtracting the magnetic declination at the active building and adding a per-map correctionAngle
 * from setMap. Sensor events run on a private HandlerThread, are low-pass filtered and are stored
 * in angle. getMapRotation is polled and picks between a fixed or animated rotation and the live
 * heading. Shared fields are guarded by synchronized on this. Enabling rotation starts the sensor
 * and sets initHeading, so the first heading event animates the map to it; after that the heading
 * is followed live.
 */
package com.weltazo.wflibrary.map;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.weltazo.sdk.Weltazo;
import com.weltazo.sdk.utils.AnimatedValue;
import com.weltazo.sdk.utils.MatrixUtils;
import com.weltazo.wflibrary.content.BuildingEntity;
import com.weltazo.wflibrary.content.MapEntity;
import com.weltazo.wflibrary.database.Database;

import java.util.List;

@Keep
public class HeadingManager implements SensorEventListener, MapRotationControl {

    private static final String TAG = HeadingManager.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * In degrees; azimuth changes smaller than this are ignored, which keeps the map from
     * jittering.
     */
    private static final float ANGLE_CHANGE_THRESHOLD = 0.2f;

    private final SensorManager sensorManager;
    /**
     * Null when the device has no rotation-vector sensor, in which case start does nothing.
     */
    private Sensor rotationSensor;
    private Handler processingThreadHandler;

    /**
     * True from enabling until the first heading event; while it is set, getMapRotation returns
     * the fixed rotation and stops any animation.
     */
    private boolean initHeading;

    private float angle;
    private float declination;

    private float correctionAngle;

    private final float[] R = new float[16];
    private final float[] orientation = new float[3];
    private final MatrixUtils.LowPassFilter azimuthFilter = new MatrixUtils.LowPassFilter();
    private final AnimatedValue animator = new AnimatedValue();

    /**
     * Fixed or animating rotation; null means follow the heading (or use 0 when rotation is
     * disabled).
     */
    @Nullable
    private Float rotation;
    /**
     * Target of the last setMapRotation; cleared by resetMapRotation and by the first heading
     * event, so a finished animation hands over to the live heading.
     */
    @Nullable
    private Float resultRotation;

    public HeadingManager(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        // Needs an active building in the database; declination is computed once, at altitude 0
        // and the current time.
        BuildingEntity entity = Database.getBuilding(Weltazo.getActiveState().getBuildingId());
        GeomagneticField field = new GeomagneticField((float) entity.getLatitude(),
                (float) entity.getLongitude(),
                0, System.currentTimeMillis());
        declination = field.getDeclination();
    }

    public static boolean isRotationAvailable(Context context) {
        return ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
                .getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null;
    }

    /**
     * Does nothing if already running; registering with the handler delivers onSensorChanged on
     * the new thread, not the main thread.
     */
    public synchronized void start() {
        if (processingThreadHandler == null && rotationSensor != null) {
            HandlerThread handlerThread = new HandlerThread(HeadingManager.class.getSimpleName());
            handlerThread.start();

            processingThreadHandler = new Handler(handlerThread.getLooper());
            sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI, processingThreadHandler);
        }
    }

    public synchronized void stop() {
        if (processingThreadHandler != null) {
            // Quitting the looper ends the HandlerThread; the listener is unregistered even if it
            // was never started.
            processingThreadHandler.getLooper().quit();
            processingThreadHandler = null;
        }
        sensorManager.unregisterListener(this);
    }

    public synchronized boolean isRunning() {
        return processingThreadHandler != null;
    }

    @Override
    public synchronized void setMapRotation(float rotation, boolean animation) {
        resultRotation = rotation;
        if (animation) {
            // With no current rotation the animation starts from 0, and rotation is set to 0 so
            // getMapRotation reads the animator on later calls.
            if (this.rotation == null) {
                animate(0f, rotation);
                this.rotation = 0f;
            } else animate(this.rotation, rotation);
        } else {
            // Setting endTime to 0 ends any running animation, so the value takes effect at once.
            animator.endTime = 0;
            this.rotation = rotation;
        }
    }

    private OnDynamicRotationListener listener;

    public void setOnDynamicRotationListener(OnDynamicRotationListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized float getMapRotation() {
        float result = 0;
        if (initHeading) {
            animator.endTime = 0;
            if (rotation != null) result = rotation;
        } else if (rotation != null) {
            if (!animator.isFinished()) rotation = animator.getValue(SystemClock.uptimeMillis());
            else rotation = resultRotation;
            if (rotation != null) result = rotation;
            else if (isMapRotationEnabled) result = getHeading();
        } else if (isMapRotationEnabled) result = getHeading();
        return result;
    }

    @Override
    public void resetMapRotation(boolean animation) {
        // Clearing the target after starting the animation makes the map return to following the
        // heading once the animation is done.
        setMapRotation(0f, animation);
        resultRotation = null;
    }

    @Override
    public float getDefaultMapRotation() {
        return correctionAngle;
    }

    private boolean isMapRotationEnabled;

    @Override
    public synchronized void setMapRotationEnabled(boolean enabled) {
        if (isMapRotationEnabled != enabled) {
            isMapRotationEnabled = enabled;
            if (enabled) {
                initHeading = true;
                start();
                if (listener != null) listener.onDynamicRotationStarted();
            } else {
                // Disabling freezes the map at its current rotation, or else the heading, or else
                // 0, and stops waiting for the first heading so that a later reset applies.
                initHeading = false;
                if (rotation == null) {
                    rotation = getHeading();
                }
                // The sensor keeps running while Weltazo.isLocalActive() returns true.
                if (!Weltazo.isLocalActive()) stop();
                if (rotation == null) rotation = 0f;
                setMapRotation(rotation, false);
                if (listener != null) listener.onDynamicRotationTerminated();
            }
        }
    }

    @Override
    public boolean isMapRotationEnabled() {
        return isMapRotationEnabled;
    }

    public float getHeading() {
        // Example: filtered angle 30 and correction -10 give a heading of 20 degrees.
        return angle + correctionAngle;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // Calculate EulerAngles
            SensorManager.getRotationMatrixFromVector(R, event.values);
            // getOrientation yields azimuth, pitch and roll in radians; all three are filtered,
            // but only the azimuth is used below.
            SensorManager.getOrientation(R, orientation);

            // Filtering
            if (azimuthFilter.inputValues == null) {
                // Filter buffers are allocated on the first event; order 2 also needs its sine and
                // cosine accumulators.
                azimuthFilter.inputValues = new float[orientation.length];
            }
            if (azimuthFilter.order == 2 && azimuthFilter.previousValues == null) {
                azimuthFilter.previousValues = new float[orientation.length];
                azimuthFilter.filteredValues = new float[orientation.length];
            }
            for (int i = 0; i < orientation.length; i++) {
                switch (azimuthFilter.order) {
                    case 0:
                        azimuthFilter.inputValues[i] = azimuthFilter.smoothingFactor * orientation[i]
                                + (1.0f - azimuthFilter.smoothingFactor) * azimuthFilter.inputValues[i];
                        break;
                    case 1:
                        azimuthFilter.inputValues[i] = azimuthFilter.inputValues[i]
                                + azimuthFilter.smoothingFactor * (orientation[i] - azimuthFilter.inputValues[i]);
                        break;
                    case 2:
                        // filter sine and cosine separately to handle the wrap-around of angles
                        azimuthFilter.previousValues[i] = (float) (azimuthFilter.smoothingFactor * Math.sin(orientation[i])
                                + (1.0f - azimuthFilter.smoothingFactor) * azimuthFilter.previousValues[i]);
                        azimuthFilter.filteredValues[i] = (float) (azimuthFilter.smoothingFactor * Math.cos(orientation[i])
                                + (1.0f - azimuthFilter.smoothingFactor) * azimuthFilter.filteredValues[i]);
                        azimuthFilter.inputValues[i] = (float) Math.atan2(azimuthFilter.previousValues[i],
                                azimuthFilter.filteredValues[i]);
                        break;
                    default:
                        break;
                }
            }

            // Magnetic declination
            float magAngle = (float) -Math.toDegrees(azimuthFilter.inputValues[0]);
            final float trueAngle = magAngle - declination;

            synchronized (this) {
                // Written as a negated comparison, so a NaN difference also updates the angle. On
                // the first heading after enabling, the map animates to it, and clearing
                // resultRotation makes getMapRotation switch to the live heading once that
                // animation finishes.
                if (!(Math.abs(angle - trueAngle) < ANGLE_CHANGE_THRESHOLD)) {
                    angle = trueAngle;
                    if (initHeading) {
                        setMapRotation(getHeading(), true);
                        initHeading = false;
                        resultRotation = null;
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Brings negative angles into 0..360 with one added 360 and then picks the shorter direction:
     * from 350 to 10 it animates 350 → 370, and from 10 to 350 it animates 10 → -10.
     */
    private void animate(float startAngle, float resultAngle) {
        if (resultAngle < 0f) resultAngle += 360f;
        if (startAngle < 0f) startAngle += 360;

        float delta = Math.abs(resultAngle - startAngle);
        if (resultAngle < startAngle) {
            if (delta > 180f) animator.start(startAngle, resultAngle + 360f);
            else animator.start(startAngle, resultAngle);
        } else {
            if (delta > 180f) animator.start(startAngle, resultAngle - 360f);
            else animator.start(startAngle, resultAngle);
        }
    }

    /**
     * The correction is the angle of the anchor1→anchor2 vector in geographic space minus its
     * angle in map space; with fewer than two anchors it is 0.
     */
    public void setMap(MapEntity map) {
        // Calculate correction angle from two anchors
        List<MapEntity.Anchor> anchors = map.getAnchors();
        if (anchors == null || anchors.size() < 2) correctionAngle = 0f;
        else {
            MapEntity.Anchor anchor1 = anchors.get(0);
            MapEntity.Anchor anchor2 = anchors.get(1);
            PointF p1 = new PointF(anchor1.indoor.coords[0], anchor1.indoor.coords[1]);
            PointF p2 = new PointF(anchor2.indoor.coords[0], anchor2.indoor.coords[1]);
            // Outdoor coordinates are stored as [longitude, latitude], so they are swapped for
            // LatLng.
            LatLng ll1 = new LatLng(anchor1.outdoor.coords[1], anchor1.outdoor.coords[0]);
            LatLng ll2 = new LatLng(anchor2.outdoor.coords[1], anchor2.outdoor.coords[0]);

            AnchorTransform t1 = new AnchorTransform(p1, p2);
            AnchorTransform t2 = new AnchorTransform(ll1, ll2, t1);
            correctionAngle = (float) Math.toDegrees(t2.rotation);
        }
    }

    /**
     * Helper class to get distance, bearing and rotation angle between two points.
     */
    private static final class AnchorTransform {
        private PointF origin;
        private float scaleX;
        private float scaleY;
        private float length;
        private float angle;
        float rotation;

        /**
         * Constructor for local map coordinates
         *
         * @param p1 starting point (origin)
         * @param p2 ending point (to obtain relative vector)
         */
        AnchorTransform(PointF p1, PointF p2) {
            origin = p1;
            scaleX = 1;
            scaleY = 1;
            float dx = (p2.x - origin.x) * scaleX;
            float dy = (p2.y - origin.y) * scaleY;
            length = (float) Math.sqrt(dx * dx + dy * dy);
            angle = (float) Math.atan2(dy, dx);
            rotation = 0f;
        }

        /**
         * Constructor for global coordinates; the rotation is relative to the given local transform
         *
         * @param ll1 starting point (origin, longitude and latitude)
         * @param ll2 ending point (to obtain relative rotation)
         */
        AnchorTransform(LatLng ll1, LatLng ll2, AnchorTransform t) {
            origin = new PointF((float) ll1.longitude, (float) ll1.latitude);
            double avgLat = (origin.y + ll2.latitude) / 2d;
            // Scaling longitude by cos of the mean latitude makes it comparable to latitude, e.g.
            // 0.5 at 60°; negating latitude makes north point toward negative y.
            scaleX = (float) Math.cos(avgLat * Math.PI / 180d);
            scaleY = -1;
            float dx = (float) ((ll2.longitude - origin.x) * scaleX);
            float dy = (float) ((ll2.latitude - origin.y) * scaleY);
            length = (float) Math.sqrt(dx * dx + dy * dy);
            angle = (float) Math.atan2(dy, dx);
            // Rotation is the geographic vector's angle minus the local vector's angle, in
            // radians.
            rotation = angle - t.angle;
        }
    }
}
