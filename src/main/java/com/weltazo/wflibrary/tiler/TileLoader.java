/*
 * Loads tile bitmaps for one layer, from disk or over HTTP, and counts outstanding loads. Tiles
 * raise pending when queued and call loadFinished when they finish or are cancelled, and a count
 * at zero notifies the listener. Downloads and cache reads use separate priority executors; on
 * Honeycomb and later they decode into pooled mutable bitmaps.
 */
package com.weltazo.wflibrary.tiler;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.weltazo.sdk.FeatureFlags;
import com.weltazo.wflibrary.support.IoUtils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class TileLoader {

  static final String logTag = TileLoader.class.getSimpleName();
  static final boolean debug = FeatureFlags.enabled && false;

  final Resources resources;
  final TaskExecutor<Tile> downloadQueue = new TaskExecutor<>();
  final TaskExecutor<Tile> cacheQueue = new TaskExecutor<>();
  LoadListener listener;
  /**
   * Tile.requestLoad changes this under this object's lock, the same lock loadFinished holds.
   */
  int pending;

  interface LoadListener {
    void onLoadsComplete();
  }

  @Nullable final BitmapPool bitmapPool;

  /**
   * Counts one queued load as finished, whether it ran or was taken off its queue; reaching zero
   * notifies the listener.
   */
  final synchronized void loadFinished() {
    pending--;
    // Any call that leaves pending at zero or below notifies, so several such calls notify several
    // times.
    if (pending <= 0) {
      if (listener != null) {
        listener.onLoadsComplete();
      }
    }
  }

  TileLoader(Context context) {
    this.resources = context.getResources();
    // Decoding into inBitmap needs Honeycomb; on older versions bitmapPool stays null and released
    // bitmaps are recycled instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      bitmapPool = new BitmapPool(Bitmap.Config.ARGB_8888);
    } else {
      bitmapPool = null;
    }
    pending = 0;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  final boolean downloadFromServer(@NonNull Tile tile) {
    boolean bitmapSet = false;
    InputStream in = null;
    FileOutputStream out = null;
    Bitmap bitmap;
    try {
      if (debug) {
        Log.d(logTag, "Downloading from server: " + tile.getUrl());
      }

      URL url = new URL(tile.getUrl());
      URLConnection conn = url.openConnection();
      in = conn.getInputStream();

      if (bitmapPool != null) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = bitmapPool.config;
        options.inSampleSize = 1;
        // Decoding into inBitmap needs a mutable target, so the pooled bitmap serves as the decode
        // buffer.
        options.inMutable = true;
        options.inBitmap = bitmapPool.acquire();
        // The zero Rect only receives padding output.
        bitmap = BitmapFactory.decodeStream(in, new Rect(0, 0, 0, 0), options);
      } else {
        bitmap = BitmapFactory.decodeStream(in);
      }

      if (bitmap != null) {
        // The image is set before the PNG is written, so an error while writing still returns
        // true.
        bitmapSet = tile.setImage(new BitmapDrawable(resources, bitmap));
        // Writing the PNG to the tile's file makes later loads of this tile take the cache path.
        out = new FileOutputStream(tile.getFile());
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      } else {
        if (debug) {
          Log.e(logTag, "Failed to read image for tile: " + tile.getUrl());
        }
      }
    } catch (Exception e) {
      if (debug) {
        Log.e(logTag, "Error has occurred while downloading tile: " + tile.getUrl(), e);
      }
    } catch (OutOfMemoryError e) {
      if (debug) {
        Log.e(logTag, "Out of memory while downloading tile: " + tile.getUrl(), e);
      }
    } finally {
      IoUtils.closeQuietly(out);
      IoUtils.closeQuietly(in);
    }
    // False after any exception or OutOfMemoryError before the image was set; Tile.run records
    // that as NO_INTERNET.
    return bitmapSet;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  final boolean loadFromCache(@NonNull Tile tile, Resources resources) {
    String file = tile.getFile().getAbsolutePath();
    try {
      if (debug) {
        Log.d(logTag, "Loading from file: " + file);
      }
      BitmapDrawable localBitmap;
      if (bitmapPool != null) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = bitmapPool.config;
        options.inSampleSize = 1;
        options.inMutable = true;
        options.inBitmap = bitmapPool.acquire();
        // A file that fails to decode gives a null bitmap, which setImage rejects, so the tile
        // becomes INVALID.
        Bitmap b = BitmapFactory.decodeFile(file, options);
        localBitmap = new BitmapDrawable(resources, b);
      } else {
        // Without a pool the drawable decodes the file path itself.
        localBitmap = new BitmapDrawable(resources, file);
      }
      return tile.setImage(localBitmap);
    } catch (OutOfMemoryError e) {
      if (debug) {
        Log.e(logTag, "Out of memory while getting tile from cache: " + file, e);
      }
      return false;
    }
  }
}
