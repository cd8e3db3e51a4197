// Stand-in for Google Play services' maps Marker: kept in its map's list, drawn nowhere.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Keeps only the position and title of its options; the icon and anchor are dropped.
 */
public final class Marker {
    private final String id;
    private final List<Marker> owner;
    private LatLng position;
    private final String title;

    public Marker(String id, MarkerOptions options, List<Marker> owner) {
        this.id = id;
        this.owner = owner;
        this.position = options.position;
        this.title = options.title;
        owner.add(this);
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void remove() {
        owner.remove(this);
    }
}
