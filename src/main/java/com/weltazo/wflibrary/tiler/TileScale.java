package com.weltazo.wflibrary.tiler;

/**
 * Tiles are 128 px images; at zoom 2 one image pixel is one map pixel, each lower zoom doubles it.
 */
public final class TileScale {

  public static final int MAX_ZOOM = 2;
  private static final int IMAGE_SIZE = 128;

  private TileScale() {}

  /** Edge of one tile at the zoom, in map pixels. */
  public static int getTileSize(int zoom) {
    return IMAGE_SIZE << (MAX_ZOOM - zoom);
  }
}
