/*
 * Represents one square map tile that loads its bitmap in the background and draws it. requestLoad
 * moves a NOT_LOADED tile to LOADING, raises the loader's pending count and queues the tile. run
 * then reads the disk file or downloads the image, sets LOADED, INVALID or NO_INTERNET, and calls
 * loadFinished. Queue order follows distance from updateDistance, with smaller values loading
 * first. releaseImage returns the bitmap to the pool or cancels a queued load.
 */
package com.weltazo.wflibrary.tiler;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.util.Log;

import com.weltazo.sdk.FeatureFlags;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.wflibrary.map.Overlay;
import com.weltazo.wflibrary.support.FileStorage;

import java.io.File;
import java.util.Collection;

public class Tile implements Overlay, Comparable<Tile>, Runnable {

  private static final String logTag = Tile.class.getSimpleName();
  public static final Tile EMPTY_TILE = EmptyTile.INSTANCE;

  public enum TileState {
    NOT_LOADED, LOADING, LOADED, INVALID, NO_INTERNET
  }

  private final int zoom;
  private final Rect bounds;
  private final TileLoader cache;
  private final String url;
  private final String fileName;
  private final File file;

  private BitmapDrawable drawable;
  private TileState state;
  private int distance = 0;

  protected Tile() {
    this.zoom = 0;
    this.bounds = null;
    this.cache = null;
    this.url = null;
    this.fileName = null;
    this.file = null;
  }

  public Tile(long venueId, long mapId, int y, int x, int zoom, TileLoader cache, String templateUrl) {
    this.zoom = zoom;
    this.cache = cache;

    // y comes before x in the parameters. Example: if the tile size were 256, x 2 and y 1 give
    // left 512, top 256, right 768, bottom 512.
    final int size = TileScale.getTileSize(zoom);
    final int left = x * size;
    final int top = y * size;

    this.bounds = new Rect(left, top, left + size, top + size);
    this.state = TileState.NOT_LOADED;

    // Example: map 7, zoom 2, y 1, x 3 gives 7_2_1_3.png, stored under /maps/<venue>/7/2/.
    this.fileName = mapId + "_" + zoom + "_" + y + "_" + x + ".png";
    this.file = FileStorage.getFileInDir("/maps/" + venueId + "/" + mapId + "/" + zoom + "/", fileName);

    // An empty template joins the server tile base, venue id and file name; otherwise {z}, {y} and
    // {x} are substituted, so a/{z}/{x}/{y}.png becomes a/2/3/1.png for zoom 2, x 3, y 1.
    if (templateUrl.equals("")) {
      String baseTileUrl = ServiceProvider.getOptions().getServerConfig().getTile();
      this.url = baseTileUrl + venueId + "/" + fileName;
    }else {
      String tileUrl = templateUrl.replace("{z}", String.valueOf(zoom));
      tileUrl = tileUrl.replace("{y}", String.valueOf(y));
      tileUrl = tileUrl.replace("{x}", String.valueOf(x));
      this.url = tileUrl;
    }
  }

  @Override
  public final Rect getBounds() {
    return bounds;
  }

  @Override
  public int compareTo(@Nullable Tile o) {
    return compareDistance(o);
  }

  protected synchronized void requestLoad() {
    // Only NOT_LOADED starts a load; every other state falls through, so an INVALID or NO_INTERNET
    // tile is not retried until its state returns to NOT_LOADED.
    switch (state) {
      case NOT_LOADED: {
        state = TileState.LOADING;
        TileLoader loader = cache;
        // pending rises under the loader's lock before the task is queued, so this task's
        // loadFinished cannot run before the count includes it.
        synchronized (loader) {
          loader.pending++;
        }

        // run checks the file again, so the queue chosen here does not decide how the tile is
        // loaded.
        if (!getFile().exists()) {
          loader.downloadQueue.execute(this);
        } else {
          loader.cacheQueue.execute(this);
        }
        break;
      }
    }
  }

  public final synchronized void resetNoInternet() {
    // Only NO_INTERNET is reset, which lets the next addIfLoaded request the download again.
    if (state == TileState.NO_INTERNET) {
      state = TileState.NOT_LOADED;
    }
  }

  public void updateDistance(Rect bounds, int referenceZoom) {
    final float dx = this.bounds.exactCenterX() - bounds.exactCenterX();
    final float dy = this.bounds.exactCenterY() - bounds.exactCenterY();
    // Example: dx 300 and dy 400 give 250000 plus 1000000, so 1250000 at equal zoom. Zoom 1
    // against 3 divides by 9, giving 138888, and one level finer multiplies by 4, giving 5000000.
    final float baseError = 1000f * 1000f; // 1000 pixel offset
    double dist = dx * dx + dy * dy + baseError;
    if (zoom < referenceZoom) {
      int diff = referenceZoom - zoom + 1;
      dist = dist / (diff * diff);
    } else if (zoom > referenceZoom) {
      int diff = zoom - referenceZoom + 1;
      dist = dist * (diff * diff);
    }
    // The cast to int caps anything above Integer.MAX_VALUE at that maximum.
    distance = (int)dist;
  }

  public boolean addIfLoaded(Collection<Overlay> collection) {
    // This check takes no lock; the locked block below keeps the state check and the load request
    // together.
    if (hasImage()) {
      collection.add(this);
      return true;
    }

    synchronized (this) {
      if (state == TileState.LOADED) {
        collection.add(this);
        return true;
      } else {
        if (!isLoading()) {
          requestLoad();
        }
        return false;
      }
    }
  }

  public boolean intersects(Rect bounds) {
    return Rect.intersects(this.bounds, bounds);
  }

  @Override
  public synchronized void draw(Canvas canvas) {
    if (hasImage()) {
      drawable.draw(canvas);
    }
  }

  public int compareDistance(@Nullable Tile tile) {
    return tile == null ? 1 : distance - tile.distance;
  }

  public synchronized boolean hasImage() {
    return drawable != null;
  }

  public final synchronized void releaseImage() {
    BitmapDrawable d = drawable;
    drawable = null;
    if (d != null) {
      state = TileState.NOT_LOADED;
      TileLoader c = cache;
      if (TileLoader.debug) {
        Log.d(TileLoader.logTag, "Release image: " + getUrl());
      }
      if (c.bitmapPool != null) {
        c.bitmapPool.release(d.getBitmap());
      } else {
        d.getBitmap().recycle();
      }
    } else if (state == TileState.LOADING) {
      distance = Integer.MAX_VALUE;
      if (cache != null) {
        TileLoader loader = cache;
        // A task taken off its queue never runs, so its pending count is dropped here.
        if (loader.cacheQueue.cancel(this) | loader.downloadQueue.cancel(this)) {
          loader.loadFinished();
        }
      }
      state = TileState.NOT_LOADED;
    }
  }

  @SuppressLint("NewApi")
  final synchronized boolean setImage(BitmapDrawable drawable) {
    boolean result = false;
    // A null or recycled bitmap is rejected and any earlier drawable dropped, so hasImage turns
    // false.
    if (drawable.getBitmap() != null && !drawable.getBitmap().isRecycled()) {
      this.drawable = drawable;
      this.drawable.setBounds(bounds);
      result = true;
    } else {
      this.drawable = null;
    }
    return result;
  }

  private synchronized boolean isLoading() {
    return state == TileState.LOADING;
  }

  @Override
  public void run() {
    try {
      TileLoader loader = cache;

      TileState result;
      // If the state is no longer LOADING, as after releaseImage, nothing is loaded and the state
      // follows hasImage.
      if (getState() == TileState.LOADING) {
        if (getFile().exists()) {
          if (loader.loadFromCache(this, loader.resources)) {
            result = TileState.LOADED;
          } else {
            if (TileLoader.debug) {
              Log.w(TileLoader.logTag, "Can't load tile from cache: " + getFile().getAbsolutePath());
            }
            result = TileState.INVALID;
          }
        } else {
          if (loader.downloadFromServer(this)) {
            result = TileState.LOADED;
          } else {
            if (TileLoader.debug) {
              Log.w(TileLoader.logTag, "Can't download tile from server: " + getUrl());
            }
            // Any download failure, including unreadable image data, is recorded as NO_INTERNET.
            result = TileState.NO_INTERNET;
          }
        }
      } else {
        result = hasImage() ? TileState.LOADED : TileState.NOT_LOADED;
      }

      setState(result);

      // Reached after both branches, so every task that runs without throwing takes one off
      // pending.
      loader.loadFinished();
    } catch (Exception e) {
      if (FeatureFlags.enabled) {
        Log.e(logTag, "Error while executing tile loading task", e);
      }
    }
  }

  private synchronized TileState getState() {
    return state;
  }

  public final synchronized void setState(TileState state) {
    this.state = state;
  }

  public final synchronized String getUrl() {
    return url;
  }

  public final synchronized File getFile() {
    return file;
  }
}
