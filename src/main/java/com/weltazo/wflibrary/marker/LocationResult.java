/*
 * Mutable snapshot of a position: map, cell, probability and screen coordinates. Only the Point
 * reference is final, and the Point itself is updated in place, so one instance can be reused
 * across updates.
 */
package com.weltazo.wflibrary.marker;

import android.graphics.Point;

public final class LocationResult {

  public long mapId;
  public long cellId;
  public float probability;

  public final Point coordinates;

  public LocationResult(final long mapId, final long cellId, final int xCoordinate,
                        final int yCoordinate, final float probability) {

    this.mapId = mapId;
    this.cellId = cellId;
    this.probability = probability;
    this.coordinates = new Point(xCoordinate, yCoordinate);
  }

  /**
   * Builds one "name = value" line per field, each ending in a space and a newline.
   */
  @Override
  public final String toString() {
    String string = "";

    string += "mapId = " + mapId + " \n";
    string += "cellId = " + cellId + " \n";
    string += "probability = " + probability + " \n";
    string += "coordinates = " + coordinates + " \n";

    return string;
  }

}
