package com.weltazo.wflibrary.tiler;

import android.graphics.Rect;

import com.weltazo.wflibrary.map.Overlay;

import java.util.List;

/**
 * Every tile of one map at zooms 0..2, level after level.
 */
public final class TileGrid {

  public final long mapId;
  final Tiles tiles;

  public TileGrid(long venueId, long mapId, int width, int height, TileLoader loader, String templateUrl) {
    this.mapId = mapId;
    int count = 0;
    for (int zoom = 0; zoom <= TileScale.MAX_ZOOM; zoom++) {
      int size = TileScale.getTileSize(zoom);
      count += ((width + size - 1) / size) * ((height + size - 1) / size);
    }
    tiles = new Tiles(count);
    for (int zoom = 0; zoom <= TileScale.MAX_ZOOM; zoom++) {
      int size = TileScale.getTileSize(zoom);
      for (int y = 0; y * size < height; y++) {
        for (int x = 0; x * size < width; x++) {
          tiles.items[tiles.count++] = new Tile(venueId, mapId, y, x, zoom, loader, templateUrl);
        }
      }
    }
  }

  /**
   * A tile of the zoom inside the rect is queued by distance and added once loaded; any other
   * tile gives its image back.
   */
  void collect(Tile tile, Rect rect, int zoom, List<Overlay> overlays) {
    if (tile.intersects(rect) && tile.getBounds().width() == TileScale.getTileSize(zoom)) {
      tile.updateDistance(rect, zoom);
      tile.addIfLoaded(overlays);
    } else {
      tile.releaseImage();
    }
  }

  /** Lets the tiles whose download failed be loaded again. */
  public void reload(long mapId) {
    if (mapId != this.mapId) {
      return;
    }
    for (int i = 0; i < tiles.count; i++) {
      tiles.items[i].resetNoInternet();
    }
  }

  static final class Tiles {
    final Tile[] items;
    int count;

    Tiles(int capacity) {
      items = new Tile[capacity];
    }

    void clear() {
      for (int i = 0; i < count; i++) {
        items[i].releaseImage();
      }
      count = 0;
    }
  }
}
