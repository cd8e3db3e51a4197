/*
 * Reuses 128x128 bitmaps of one config through a LIFO stack so tile decoding can reuse memory.
 * acquire pops a pooled bitmap or allocates a new one, release pushes one back, and clear recycles
 * whatever is still pooled; all three lock the pool.
 */
package com.weltazo.wflibrary.tiler;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.weltazo.sdk.FeatureFlags;

import java.util.Stack;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class BitmapPool {

  private static final String logTag = BitmapPool.class.getSimpleName();
  private static final boolean debug = FeatureFlags.enabled && false;

  private final int width = 128;
  private final int height = 128;

  final Bitmap.Config config;

  private final Stack<Bitmap> pool = new Stack<>();
  /**
   * Counts bitmaps created by acquire; it is only read for debug logging.
   */
  private int allocatedCount;

  BitmapPool(Bitmap.Config config) {
    this.config = config;
  }

  public final synchronized void clear() {
    // Only bitmaps in the stack are recycled; bitmaps handed out and not released are untouched.
    for (Bitmap b : pool) {
      b.recycle();
    }
    pool.clear();
    if (debug) {
      Log.d(logTag, "clear");
    }
  }

  public final synchronized Bitmap acquire() {
    if (pool.isEmpty()) {
      allocatedCount++;
      if (debug) {
        Log.d(logTag, "new: " + allocatedCount);
      }
      return Bitmap.createBitmap(width, height, config);
    }
    if (debug) {
      Log.d(logTag, "reused");
    }
    return pool.pop();
  }

  public final synchronized void release(Bitmap bitmap) {
    if (debug) {
      Log.d(logTag, "released");
    }
    pool.push(bitmap);
  }

}
