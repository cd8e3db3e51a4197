// Stand-in for Google Play services' maps UiSettings: keeps the flags it is given.
package com.google.android.gms.maps;

/**
 * Unlike the real class, this one has no getters such as isCompassEnabled, and the flags change
 * nothing on the map.
 */
public final class UiSettings {
    boolean mapToolbar, rotateGestures, tiltGestures, zoomControls, zoomGestures;
    boolean myLocationButton, compass, scrollGestures, indoorLevelPicker;

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        indoorLevelPicker = enabled;
    }
}
