/*
 * Route result that the native search fills with per-cell arrays and costs.
 */
package com.weltazo.wflibrary.pathfinder;

public class RawPath {
  public long[] cellIds;
  public long[] mapIds;
  public int[] xCoordinates;
  public int[] yCoordinates;

  public float cost;
  public float[] segmentCost;
}
