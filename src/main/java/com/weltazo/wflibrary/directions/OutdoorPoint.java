package com.weltazo.wflibrary.directions;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * Represents a point on the globe (longitude + latitude).
 * This point is used in the path calculation.
 */
@Keep
public class OutdoorPoint implements DirectionsPoint {
    /**
     * The Gson keys "lat" and "lng" map JSON fields onto these final fields.
     */
    @SerializedName("lat")
    private final double lat;
    @SerializedName("lng")
    private final double lng;

    private final long mapId;

    public OutdoorPoint(double lat, double lng) {
        // mapId defaults to 0, the same value OutdoorSegment.getMapId always returns.
        this(lat, lng, 0);
    }

    public OutdoorPoint(double lat, double lng, long mapId) {
        this.lat = lat;
        this.lng = lng;
        this.mapId = mapId;
    }

    /**
     * Get the latitude of this point.
     */
    public double getLatitude() {
        return lat;
    }

    /**
     * Get the longitude of this point.
     */
    public double getLongitude() {
        return lng;
    }

    /**
     * Get the associated mapId of this point.
     */
    @Override
    public long getMapId() {
        return mapId;
    }

    @Override
    public String toString() {
        // For example, lat 1.5, lng 2.0 and mapId 0 give "1.5,2.0 [0]".
        return lat + "," + lng + " [" + mapId + "]";
    }
}
