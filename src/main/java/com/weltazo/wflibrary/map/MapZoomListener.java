package com.weltazo.wflibrary.map;

/**
 * MapGestureHandler passes itself to its MultiTouchTracker, which reports scale steps through
 * zoomIn and rotation steps through rotate.
 */
public interface MapZoomListener {
    void zoomIn(float focusPtrX, float focusPtrY, float factor);

    void stopZoomIn();

    void rotate(float focusPtrX, float focusPtrY, float factor);

    void stopRotate();
}
