/*
 * Immutable value holding one location estimate: the cell, its map coordinates, the estimate's
 * probability, the map it belongs to, and two aggregate probabilities that TransitionFilter checks
 * against 0.9 to allow leaving or changing maps; toString prints each field on its own line.
 */
package com.weltazo.android.locate;

import android.support.annotation.Keep;

@Keep
public class LocationEntity {
    public final long cellId;
    public final int xCoordinate;
    public final int yCoordinate;
    public final float probability;
    public final long mapId;
    public final float totalExitCellProbability;
    public final float totalBestMapProbability;

    public LocationEntity(long cellId, int x, int y, float probability, long mapId,
                          float totalExitCellProbability, float totalBestMapProbability) {
        this.cellId = cellId;
        xCoordinate = x;
        yCoordinate = y;
        this.probability = probability;
        this.mapId = mapId;
        this.totalExitCellProbability = totalExitCellProbability;
        this.totalBestMapProbability = totalBestMapProbability;
    }

    /**
     * Sentinel for "no estimate". WifiLocator compares against it by reference, so a new instance
     * with the same values is not treated as NULL. Its mapId is 0, the value TransitionFilter
     * treats as outdoor.
     */
    public static final LocationEntity NULL = new LocationEntity(-1, -1, -1, -1, 0, -1, -1);

    @Override
    public String toString() {
        String str = "";
        str += "cellId = " + cellId + "\n";
        str += "xCoordinate = " + xCoordinate + "\n";
        str += "ycoordinate = " + yCoordinate + "\n";
        str += "probability = " + probability + "\n";
        str += "mapId = " + mapId + "\n";
        str += "exitCellProbability = " + totalExitCellProbability + "\n";
        str += "totalBestMapProbability = " + totalBestMapProbability;
        return str;
    }
}
