package com.weltazo.wflibrary.map;

/**
 * Subclasses zoom in and out one step, and tell whether they hold paths.
 */
public abstract class BaseMapController implements Updatable,
                                                   MapRotationControl,
                                                   MapNavigator {

    /**
     * The navigator handed in at construction. Subclasses reach it through this field.
     */
    final MapNavigator delegate;

    public BaseMapController(MapNavigator delegate) {
        this.delegate = delegate;
    }

    public abstract boolean zoomOut();

    public abstract boolean zoomIn();

    public abstract boolean hasPaths();
}
