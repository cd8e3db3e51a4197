package com.weltazo.wflibrary.map;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Map gesture handler. In addition to the callbacks received from the default
 * {@link android.view.GestureDetector}, this class implements {@link View.OnTouchListener}
 * to directly receive and handle touch events.
 */
class MapGestureHandler implements GestureDetector.OnGestureListener,
                                   View.OnTouchListener,
                                   MapZoomListener {

    private static final String TAG = MapGestureHandler.class.getSimpleName();
    private final GestureDetector gestureDetector;
    private final MultiTouchTracker scaleHandler;
    private final TapListener tapListener;
    private final ScrollListener scrollListener;
    private final FlingListener flingListener;
    private final ZoomInListener zoomInListener;
    private final RotateListener rotateListener;
    private final PointFListener touchPointListener;
    /**
     * When false, onTouch returns false without looking at the event, so the view's own touch
     * handling proceeds.
     */
    boolean enabled = true;

    private MapGestureHandler(Builder builder) {
        gestureDetector = new GestureDetector(builder.context, this);
        scaleHandler = new MultiTouchTracker(this);

        gestureDetector.setOnDoubleTapListener(builder.doubleTapListener);

        tapListener = builder.tapListener;
        scrollListener = builder.scrollListener;
        flingListener = builder.flingListener;

        zoomInListener = builder.zoomInListener;
        rotateListener = builder.rotateListener;
        touchPointListener = builder.touchPointListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean consumed = false;

        if (enabled) {
            MultiTouchTracker tracker = scaleHandler;
            // The event is valid only during this call. It is cleared below so the tracker never
            // holds it past dispatch.
            tracker.event = event;

            // a second pointer went down: start tracking a new two-finger gesture
            boolean secondPointerDown;
            // The focus is the midpoint of the first two pointers when the second one lands. For
            // example, (100,200) and (300,400) give (200,300). It is not updated while scaling, so
            // the zoom keeps this initial focus.
            if (tracker.pointerCount == 1 && tracker.event.getPointerCount() == 2) {
                float focusX = (tracker.event.getX(0) + tracker.event.getX(1)) / 2.0F;
                float focusY = (tracker.event.getY(0) + tracker.event.getY(1)) / 2.0F;
                tracker.focusPoint.x = focusX;
                tracker.focusPoint.y = focusY;
                // Pointer 0 minus pointer 1 becomes the baseline vector that rotation is measured
                // against.
                tracker.previousVector = new PointF(tracker.event.getX(0) - tracker.event.getX(1),
                        tracker.event.getY(0) - tracker.event.getY(1));
                secondPointerDown = true;
            } else {
                secondPointerDown = false;
            }

            if (secondPointerDown) {
                // All gesture state is reset, so each new two-finger contact has to pass the dead
                // zones again.
                tracker.startSpan = tracker.previousSpan = tracker.getPinchSpan();
                tracker.isScaling = false;
                tracker.previousRotation = 0.0F;
                tracker.isTracking = false;
                tracker.spanDelta = 0.0F;
                consumed = true;
            } else {
                // rotation starts once the accumulated angle leaves the dead zone
                boolean rotating;
                // Rotation is considered only while no scale has started and isRotating is true.
                // setEnabled sets isRotating.
                if (!tracker.isScaling && tracker.isRotating) {
                    if (tracker.event.getPointerCount() < 2) {
                        rotating = false;
                    } else {
                        if (!tracker.isTracking) {
                            tracker.previousRotation += tracker.getRotationDegrees();
                            // The dead zone is 4 in either direction. The angle accumulates only
                            // until rotation starts, and it can start only with exactly two
                            // pointers down.
                            if ((tracker.previousRotation > 4.0F || tracker.previousRotation < -4.0F)
                                    && tracker.event.getPointerCount() == 2) {
                                tracker.isTracking = true;
                            }
                        }
                        rotating = tracker.isTracking;
                    }
                } else {
                    rotating = false;
                }

                if (rotating) {
                    PointF pivot = MultiTouchTracker.createZeroPoint();
                    // Rotation steps are reported through the listener's rotate and stopRotate.
                    tracker.listener.rotate(tracker.getRotationDegrees(), pivot.x, pivot.y);
                    consumed = true;
                } else {
                    // scaling starts once the accumulated span change leaves the dead zone
                    boolean scaling;
                    // Once rotation has started, scaling is locked out for the rest of that
                    // contact, and the check above does the reverse. The two gestures are
                    // exclusive.
                    if (tracker.isTracking) {
                        scaling = false;
                    } else if (tracker.event.getPointerCount() < 2) {
                        scaling = false;
                    } else {
                        if (!tracker.isScaling) {
                            tracker.spanDelta = tracker.getPinchSpan() - tracker.previousSpan;
                            // The span must change by more than 60 pixels in total before scaling
                            // starts. A third pointer keeps it from starting.
                            if ((tracker.spanDelta > 60.0F || tracker.spanDelta < -60.0F)
                                    && tracker.event.getPointerCount() == 2) {
                                tracker.isScaling = true;
                            }
                        }
                        scaling = tracker.isScaling;
                    }

                    if (scaling) {
                        tracker.startSpan = tracker.getPinchSpan();
                        float factor;
                        // Spans of 10 or less give a factor of 1. Otherwise a span going from 200
                        // to 220 gives a factor of 1.1.
                        if (tracker.startSpan > 10.0F) {
                            factor = tracker.startSpan / tracker.previousSpan;
                        } else {
                            factor = 1.0F;
                        }
                        tracker.previousSpan = tracker.startSpan;
                        // Changes under 0.1% are not sent, but lastSpan is still updated, so they
                        // do not add up later.
                        if (!(Math.abs(factor - 1.0F) < 0.001)) {
                            tracker.listener.zoomIn(factor, tracker.focusPoint.x, tracker.focusPoint.y);
                        }
                        consumed = true;
                    } else if (tracker.pointerCount == 2 && tracker.event.getPointerCount() < 2) {
                        // second pointer went up: finish the running gesture
                        if (tracker.isTracking) {
                            // Only the gesture that actually started gets its stop call. One that
                            // never left its dead zone ends silently.
                            tracker.listener.stopRotate();
                        } else if (tracker.isScaling) {
                            tracker.listener.stopZoomIn();
                        }
                        consumed = true;
                    } else if (event.getPointerCount() == 2) {
                        // A two-finger hold inside both dead zones is kept from the
                        // GestureDetector, so it neither scrolls nor taps.
                        consumed = true;
                    }
                }
            }

            // This is updated only after all the checks, because the transitions above compare
            // against the previous event's pointer count.
            tracker.pointerCount = event.getPointerCount();
            tracker.event = null;

            // Only events not claimed by the two-finger logic reach the GestureDetector. It never
            // sees the claimed ones.
            if (!consumed) {
                gestureDetector.onTouchEvent(event);
            }

            // While enabled, the handler always returns true so the view keeps delivering the rest
            // of the event stream.
            consumed = true;
        }

        return consumed;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Allow flinging to work.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Velocities are forwarded unchanged, in pixels per second.
        flingListener.onFling(velocityX, velocityY);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        // Do nothing.
    }

    /**
     * GestureDetector reports distance as previous minus current position, so the negated values
     * are the finger's movement: positive means right or down.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // No need to use the event like other gestures, so just forward the distance
        scrollListener.onScroll(-distanceX, -distanceY);
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {
        // Do nothing.
    }

    /**
     * The touch point listener is notified first, and the tap listener's answer becomes the return
     * value.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        PointF point = new PointF(event.getX(), event.getY());
        touchPointListener.onCenterChanged(point);

        return tapListener.onTap(PointConverter.toPoint(point));
    }

    @Override
    public final void zoomIn(float focusX, float focusY, float factor) {
        zoomInListener.zoomIn(focusX, focusY, factor);
    }

    @Override
    public final void stopZoomIn() {
        zoomInListener.endZoomIn();
    }

    @Override
    public final void rotate(float focusX, float focusY, float factor) {
        rotateListener.rotate(focusX, focusY, factor);
    }

    @Override
    public final void stopRotate() {
        rotateListener.endRotate();
    }

    /**
     * This switches only two-finger rotation. It does not change the enabled field that onTouch
     * checks.
     */
    public final void setEnabled(boolean enabled) {
        this.scaleHandler.isRotating = enabled;
    }

    /**
     * Called when the user performs a tap gesture.
     */
    public interface TapListener {
        /**
         * Called on a tap gesture.
         *
         * @param point point where tap had happened
         * @return whether the gesture was consumed
         */
        boolean onTap(final Point point);
    }

    /**
     * Called when the user performs a scroll gesture.
     */
    public interface ScrollListener {
        /**
         * Called on a scroll gesture.
         *
         * @param distanceX the negated distance scrolled in the x direction
         * @param distanceY the negated distance scrolled in the y direction
         */
        void onScroll(float distanceX, float distanceY);
    }

    /**
     * Called when the user performs a fling gesture.
     */
    public interface FlingListener {
        /**
         * Called on a fling gesture.
         *
         * @param velocityX the speed of the fling in the x direction, in pixels per second
         * @param velocityY the speed of the fling in the y direction, in pixels per second
         */
        void onFling(float velocityX, float velocityY);
    }

    public interface ZoomInListener {
        boolean zoomIn(float focusX, float focusY, float factor);

        boolean endZoomIn();
    }

    public interface RotateListener {
        boolean rotate(float focusX, float focusY, float factor);

        boolean endRotate();
    }

    /**
     * Builder for {@link MapGestureHandler}.
     */
    public static final class Builder {
        final Context context;
        GestureDetector.OnDoubleTapListener doubleTapListener;
        TapListener tapListener;
        ScrollListener scrollListener;
        FlingListener flingListener;

        ZoomInListener zoomInListener;
        RotateListener rotateListener;

        PointFListener touchPointListener;

        /**
         * Create a new {@link Builder} with a {@link Context}.
         *
         * @param context    {@link Context} to get configuration from
         */
        public Builder(@NonNull Context context) {
            this.context = context;
        }

        /**
         * Construct a {@link MapGestureHandler} from this Builder.
         *
         * @return the new {@link MapGestureHandler}
         */
        public MapGestureHandler build() {
            return new MapGestureHandler(this);
        }
    }
}
