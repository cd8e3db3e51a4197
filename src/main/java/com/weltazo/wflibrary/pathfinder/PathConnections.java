/*
 * Stores directed cell-to-cell links as parallel arrays: fromCellIds[i] leads to toCellIds[i] at
 * costs[i]. The arrays are capacity long, size counts used entries, and each getter returns a
 * full-length copy.
 */
package com.weltazo.wflibrary.pathfinder;

public final class PathConnections {

  private static final String logTag = PathConnections.class.getSimpleName();

  public final long[] fromCellIds;
  public final long[] toCellIds;
  public final float[] costs;

  public final int capacity;
  public int size;

  public PathConnections(int capacity) {
    fromCellIds = new long[capacity];
    toCellIds = new long[capacity];
    costs = new float[capacity];
    this.capacity = capacity;
    size = 0;
  }

  public final long[] getFromCellIds() {
    return fromCellIds.clone();
  }

  public final long[] getToCellIds() {
    return toCellIds.clone();
  }

  public final float[] getCosts() {
    return costs.clone();
  }
}
