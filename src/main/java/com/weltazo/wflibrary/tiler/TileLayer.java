/*
 * Ties one map's tile grid to its own TileLoader and passes the loader's all-loads-done signal on
 * to a TileLayerListener. collectTiles hands each grid tile to grid.collect with the bounds, zoom
 * and caller's list, then returns that list. clearTiles empties the grid, shuts down both load
 * queues and clears the bitmap pool.
 */
package com.weltazo.wflibrary.tiler;

import android.content.Context;
import android.graphics.Rect;

import com.weltazo.wflibrary.content.MapEntity;
import com.weltazo.wflibrary.map.Overlay;

import java.util.List;

public final class TileLayer implements TileLoader.LoadListener {

  interface TileLayerListener {
    void onLoadsComplete();
  }

  public final long mapId;
  public final TileGrid grid;

  final TileLoader loader;

  TileLayerListener listener;

  public TileLayer(Context context, MapEntity map) {
    this.mapId = map.getId();
    this.loader = new TileLoader(context);
    this.grid = new TileGrid(map.getVenueId(), mapId, map.getWidth(), map.getHeight(), loader, map.getTemplateURL());
  }

  public final List<Overlay> collectTiles(List<Overlay> overlays, Rect bounds, int zoom) {
    TileGrid grid = this.grid;
    for (int i = 0, n = grid.tiles.count; i < n; i++) {
      grid.collect(grid.tiles.items[i], bounds, zoom, overlays);
    }
    return overlays;
  }

  public final void clearTiles() {
    grid.tiles.clear();
    final TileLoader loader = this.loader;
    loader.downloadQueue.shutdown();
    loader.cacheQueue.shutdown();
    if (loader.bitmapPool != null) {
      loader.bitmapPool.clear();
    }
  }

  @Override public final void onLoadsComplete() {
    // listener must be set before any load finishes, or this throws NullPointerException.
    listener.onLoadsComplete();
  }
}
