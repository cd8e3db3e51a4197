/*
 * Provides one shared placeholder tile that counts as loaded. It reports an image, never
 * intersects any rect, and its requestLoad does nothing, so it never queues itself. addIfLoaded,
 * draw, distance and ordering calls throw IllegalAccessError.
 */
package com.weltazo.wflibrary.tiler;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.weltazo.wflibrary.map.Overlay;

import java.util.Collection;

public class EmptyTile extends Tile {

  private static final String logTag2 = EmptyTile.class.getSimpleName();

  public static final EmptyTile INSTANCE = new EmptyTile();

  /**
   * Uses Tile's no-argument constructor, so bounds, loader, url and file stay null.
   */
  private EmptyTile() {
    setState(TileState.LOADED);
  }

  @Override protected final void requestLoad() {
  }

  @Override public final boolean hasImage() {
    return true;
  }

  @Override public final boolean addIfLoaded(Collection<Overlay> overlays) {
    throw new IllegalAccessError();
  }

  @Override public final boolean intersects(Rect another) {
    return false;
  }

  @Override public final void draw(Canvas canvas) {
    throw new IllegalAccessError();
  }

  @Override public final void updateDistance(Rect position, int zoom) {
    throw new IllegalAccessError();
  }

  @Override public final int compareDistance(Tile t) {
    throw new IllegalAccessError();
  }

  @Override public int compareTo(Tile t) {
    throw new IllegalAccessError();
  }
}
