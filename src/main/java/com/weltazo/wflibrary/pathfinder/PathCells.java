/*
 * Holds path-finding cells as parallel arrays, where index i of cellIds, xCoordinates,
 * yCoordinates, mapIds and levels describes one cell. The arrays are allocated at capacity, and
 * size counts filled entries from zero. Each getter returns a copy of the whole backing array, all
 * capacity entries, whatever size is.
 */
package com.weltazo.wflibrary.pathfinder;

public class PathCells {

  private static final String logTag = PathCells.class.getSimpleName();

  public final long[] cellIds;
  public final int[] xCoordinates;
  public final int[] yCoordinates;
  public final long[] mapIds;
  public final int[] levels;
  public final int capacity;
  public int size;

  public PathCells(int capacity) {
    cellIds = new long[capacity];
    xCoordinates = new int[capacity];
    yCoordinates = new int[capacity];
    mapIds = new long[capacity];
    levels = new int[capacity];
    this.capacity = capacity;
    size = 0;
  }

  public final long[] getCellIds() {
    return cellIds.clone();
  }

  public final int[] getXCoordinates() {
    return xCoordinates.clone();
  }

  public final int[] getYCoordinates() {
    return yCoordinates.clone();
  }

  public final long[] getMapIds() {
    return mapIds.clone();
  }

  public final int[] getLevels() {
    return levels.clone();
  }
}
