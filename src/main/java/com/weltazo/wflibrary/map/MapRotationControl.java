/*
 * Declares map rotation operations: set or reset an angle in degrees, optionally animated, read
 * the current and default angles, and toggle rotation.
 */
package com.weltazo.wflibrary.map;

public interface MapRotationControl {

    void setMapRotation(float degrees, boolean animate);

    void resetMapRotation(boolean animate);

    float getMapRotation();

    void setMapRotationEnabled(boolean enabled);

    boolean isMapRotationEnabled();

    float getDefaultMapRotation();
}
