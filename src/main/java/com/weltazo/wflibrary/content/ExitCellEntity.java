/*
 * Immutable Gson-mapped exit that links a cell to a building at a latitude and longitude. Its NULL
 * placeholder uses -1 ids and the position 0, 0.
 */
package com.weltazo.wflibrary.content;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class ExitCellEntity {

    public static final ExitCellEntity NULL = new ExitCellEntity(-1, -1, 0, 0);

    @SerializedName("cell_id") private final long cellId;
    @SerializedName("building_id") private final long buildingId;
    @SerializedName("latitude") private final double latitude;
    @SerializedName("longitude") private final double longitude;

    /**
     * Takes latitude before longitude, the same order as the fields.
     */
    public ExitCellEntity(final long cellId, final long buildingId, final double latitude, final double longitude) {
        this.cellId = cellId;
        this.buildingId = buildingId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getCellId() {
        return cellId;
    }

    public long getBuildingId() {
        return buildingId;
    }

    /**
     * For cell 7 in building 2 at latitude 1.5 and longitude 3.0 this prints "[7 at 2 (1.5;
     * 3.0)]".
     */
    @Override public String toString() {
        return "[" + cellId + " at " + buildingId + " (" + latitude + "; " + longitude + ')' + ']';
    }
}
