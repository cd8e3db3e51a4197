package com.weltazo.wflibrary.map;

/**
 * Receives map rotation changes as an old and a new integer direction.
 */
public interface MapRotationListener {
    /**
     * Called when the map rotation changes.
     *
     * @param oldDirection The previous direction
     * @param newDirection The new direction
     */
    void onRotationChanged(int oldDirection, int newDirection);
}
