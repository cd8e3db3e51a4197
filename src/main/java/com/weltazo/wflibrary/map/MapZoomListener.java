package com.weltazo.wflibrary.map;

/**
 * MapGestureHandler passes itself to its MultiTouchTracker, which reports scale steps through
 * zoomIn and rotation steps through zoomOut.
 */
public interface MapZoomListener {
    void zoomIn(float focusPtrX, float focusPtrY, float factor);

    void stopZoomIn();

    void zoomOut(float focusPtrX, float focusPtrY, float factor);

    void stopZoomOut();
}
