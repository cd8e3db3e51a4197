package com.weltazo.wflibrary.tiler;

public final class TileUtils {

  private TileUtils() {}

  /** Margin kept around the visible rect, in map pixels: one tile of the zoom. */
  public static int getPadding(int zoom) {
    return TileScale.getTileSize(zoom);
  }
}
