/*
 * Keeps one lazily created TileManager, and showMap builds a TileLayer for a stored map. Both
 * listeners are wired before collectTiles runs over the whole map rect at zoom 0. When the
 * loader's pending count reaches zero, the layer clears its tiles, shuts down its queues and
 * empties the bitmap pool.
 */
package com.weltazo.wflibrary.tiler;

import android.content.Context;
import android.graphics.Rect;

import com.weltazo.wflibrary.content.MapEntity;
import com.weltazo.wflibrary.database.Database;
import com.weltazo.wflibrary.map.Overlay;

import java.util.ArrayList;

public final class TileManager {

  private static TileManager instance;

  public TileLayer currentLayer;

  public static TileManager getInstance() {
    if (instance == null) {
      instance = new TileManager();
    }
    return instance;
  }

  private TileManager() {}

  public final void showMap(Context context, long id) {
    final MapEntity map = Database.getMap(id);
    final TileLayer layer = new TileLayer(context, map);
    layer.listener = new TileLayer.TileLayerListener() {
      @Override public final void onLoadsComplete() {
        layer.clearTiles();
      }
    };
    layer.loader.listener = layer;

    // The list returned by collectTiles is not kept.
    layer.collectTiles(new ArrayList<Overlay>(), new Rect(0, 0, map.getWidth(), map.getHeight()), 0);
  }


}
