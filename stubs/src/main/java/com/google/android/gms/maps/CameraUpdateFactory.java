// Stand-in for Google Play services' CameraUpdateFactory, written for this app's callers.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Unlike the real factory, this one works without MapsInitializer. Applied before the map has a
 * size, newLatLngBounds fits the box to GoogleMap's 256 dp fallback square, where the real update
 * throws IllegalStateException. Zooms are left unclamped here, and animateCamera clamps them.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map, CameraPosition c) {
                return new CameraPosition(target, zoom, c.tilt, c.bearing);
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map, CameraPosition c) {
                return new CameraPosition(target, c.zoom, c.tilt, c.bearing);
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map, CameraPosition c) {
                return new CameraPosition(c.target, zoom, c.tilt, c.bearing);
            }
        };
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map, CameraPosition c) {
                return new CameraPosition(c.target, c.zoom + 1, c.tilt, c.bearing);
            }
        };
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map, CameraPosition c) {
                return new CameraPosition(c.target, c.zoom - 1, c.tilt, c.bearing);
            }
        };
    }

    /** Centres the box and takes the largest zoom at which it fits the map less the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map, CameraPosition c) {
                LatLng sw = bounds.southwest, ne = bounds.northeast;
                double spanX = Projection.x(ne.longitude) - Projection.x(sw.longitude);
                double spanY = Projection.y(sw.latitude) - Projection.y(ne.latitude);
                float[] size = map.sizeDp();
                double scale = Math.min((size[0] - 2 * padding) / (Projection.TILE * spanX),
                        (size[1] - 2 * padding) / (Projection.TILE * spanY));
                LatLng center = new LatLng(Projection.latitude((Projection.y(sw.latitude) + Projection.y(ne.latitude)) / 2),
                        (sw.longitude + ne.longitude) / 2);
                return new CameraPosition(center, (float) (Math.log(scale) / Math.log(2)), c.tilt, c.bearing);
            }
        };
    }
}
