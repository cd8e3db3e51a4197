// Stand-in for Google Play services' maps Projection: Web-Mercator region of a camera over a map size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    /** Width in dp of the whole world at zoom 0. */
    static final double TILE = 256;

    private final CameraPosition camera;
    private final float[] sizeDp;

    Projection(CameraPosition camera, float[] sizeDp) {
        this.camera = camera;
        this.sizeDp = sizeDp;
    }

    public VisibleRegion getVisibleRegion() {
        double world = TILE * Math.pow(2, camera.zoom);
        double cx = x(camera.target.longitude) * world, cy = y(camera.target.latitude) * world;
        double west = (cx - sizeDp[0] / 2) / world * 360 - 180, east = (cx + sizeDp[0] / 2) / world * 360 - 180;
        double north = latitude((cy - sizeDp[1] / 2) / world), south = latitude((cy + sizeDp[1] / 2) / world);
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    /** Longitude as a fraction (0..1) of the world's width. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction (0 north .. 1 south) of the world's height. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        y = Math.max(0, Math.min(1, y));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
