package com.weltazo.wflibrary.map;

/**
 * Subclasses declare through the three is…Enabled methods which gestures are allowed.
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

    public abstract boolean isZoomEnabled();

    public abstract boolean isPanEnabled();

    public abstract boolean isRotateEnabled();
}
