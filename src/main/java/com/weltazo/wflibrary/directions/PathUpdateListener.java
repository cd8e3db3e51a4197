/*
 * Callbacks for when a path is updated, reaches its end or fails, plus a ready-made listener that
 * ignores all three.
 */
package com.weltazo.wflibrary.directions;

import android.support.annotation.Keep;

@Keep
public abstract class PathUpdateListener {
    /**
     * Every callback here is empty, so callers can hold this listener instead of null.
     */
    public static final PathUpdateListener NULL = new PathUpdateListener() {
        @Override
        public void onPathUpdated(Path path) {
        }

        @Override
        public void onPathEnd(Path path) {
        }

        @Override
        public void onPathFailed() {
        }
    };

    public abstract void onPathUpdated(Path path);

    public abstract void onPathEnd(Path path);

    public abstract void onPathFailed();
}
