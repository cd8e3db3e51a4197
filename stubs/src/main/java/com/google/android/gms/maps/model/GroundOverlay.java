// Stand-in for Google Play services' maps GroundOverlay: kept in its map's list, drawn nowhere.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final List<GroundOverlay> owner;
    private LatLng position;
    private float width;

    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> owner) {
        this.owner = owner;
        this.position = options.position;
        this.width = options.width;
        owner.add(this);
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setDimensions(float width) {
        this.width = width;
    }

    public void remove() {
        owner.remove(this);
    }
}
