/*
 * Keeps per-map path data in parallel arrays indexed together: a map id, its level and a cost.
 * Storage is fixed at capacity, size starts at zero, and getters return full-length copies.
 */
package com.weltazo.wflibrary.pathfinder;

public class PathMaps {

  private static final String logTag = PathMaps.class.getSimpleName();

  public final long[] mapIds;
  public final int[] mapLevels;
  public final float[] costs;
  public final int capacity;

  public int size;

  public PathMaps(int capacity) {
    mapIds = new long[capacity];
    mapLevels = new int[capacity];
    costs = new float[capacity];
    this.capacity = capacity;
    size = 0;
  }

  public final long[] getMapIds() {
    return mapIds.clone();
  }

  public final int[] getMapLevels() {
    return mapLevels.clone();
  }

  public final float[] getCosts() {
    return costs.clone();
  }
}
