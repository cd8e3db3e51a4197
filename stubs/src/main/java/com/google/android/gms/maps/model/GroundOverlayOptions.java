// Stand-in for Google Play services' maps GroundOverlayOptions, written for this app's callers.
package com.google.android.gms.maps.model;

/**
 * A transparency outside 0..1 is kept, where the real class throws.
 */
public final class GroundOverlayOptions {
    LatLng position;
    float width;
    BitmapDescriptor image;
    float transparency;

    public GroundOverlayOptions position(LatLng position, float width) {
        this.position = position;
        this.width = width;
        return this;
    }

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    public GroundOverlayOptions transparency(float transparency) {
        this.transparency = transparency;
        return this;
    }
}
