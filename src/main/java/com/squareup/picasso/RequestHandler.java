package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the image data for a {@link Request}.
 */
public abstract class RequestHandler {
  /**
   * Whether or not this {@link RequestHandler} can handle a request with the given {@link Request}.
   */
  public abstract boolean canHandleRequest(Request data);

  /** Result for a loading request. */
  public static final class Result {
    /** A {@link Bitmap} containing the loaded request. */
    final Bitmap bitmap;
    /** An {@link InputStream} of the loaded request. */
    final InputStream stream;
    /** The source that the result came from. */
    final Picasso.LoadedFrom loadedFrom;
    /** EXIF orientation of the result. */
    final int exifOrientation;

    /** Data loaded from a {@link Bitmap} {@link RequestHandler}. */
    public Result(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
      this(Utils.checkNotNull(bitmap, "bitmap == null"), null, loadedFrom, 0);
    }

    /** Data loaded from an {@link InputStream} {@link RequestHandler}. */
    public Result(InputStream stream, Picasso.LoadedFrom loadedFrom) {
      this(null, Utils.checkNotNull(stream, "stream == null"), loadedFrom, 0);
    }

    Result(Bitmap bitmap, InputStream stream, Picasso.LoadedFrom loadedFrom, int exifOrientation) {
      // Exactly one of bitmap or stream must be set; passing both or neither throws
      // AssertionError. The public constructors enforce the non-null half, so only callers of this
      // constructor can break the rule.
      if ((bitmap != null) == (stream != null)) {
        throw new AssertionError();
      }
      this.bitmap = bitmap;
      this.stream = stream;
      this.loadedFrom = Utils.checkNotNull(loadedFrom, "loadedFrom == null");
      this.exifOrientation = exifOrientation;
    }
  }

  public abstract Result load(Request data) throws IOException;

  /**
   * By default a handler is never retried; a handler that overrides this must also override
   * getRetryCount and shouldRetry.
   */
  boolean supportsRetry() {
    return false;
  }

  int getRetryCount() {
    return 0;
  }

  boolean shouldRetry(NetworkInfo info) {
    return false;
  }

  static BitmapFactory.Options createOptions(Request data) {
    // A target size turns on bounds-only decoding. With no size and no config this returns null,
    // and the decode then uses default options.
    final boolean justBounds = data.hasSize();
    final boolean hasConfig = data.config != null;
    BitmapFactory.Options options = null;
    if (justBounds || hasConfig) {
      options = new BitmapFactory.Options();
      options.inJustDecodeBounds = justBounds;
      if (hasConfig) {
        options.inPreferredConfig = data.config;
      }
    }

    return options;
  }

  /**
   * True only for options from createOptions with a target size. Callers decode once for bounds,
   * then call calculateSampleSize before decoding again.
   */
  static boolean requiresSize(BitmapFactory.Options options) {
    return options != null && options.inJustDecodeBounds;
  }

  static void calculateSampleSize(int width, int height, BitmapFactory.Options options, Request data) {
    calculateSampleSize(width, height, options.outWidth, options.outHeight, options, data);
  }

  /**
   * For a 4000x3000 source and a 1000x1000 target, heightRatio is 3 and widthRatio is 4.
   * centerInside picks 4 and fits inside the target; otherwise it picks 3. A source already within
   * the target keeps 1. If one side is already smaller, min can floor to 0.
   */
  static void calculateSampleSize(int reqWidth, int reqHeight, int width, int height,
      BitmapFactory.Options options, Request request) {
    int sampleSize = 1;
    if (height > reqHeight || width > reqWidth) {
      if (reqHeight == 0) {
        sampleSize = (int) Math.floor((float) width / (float) reqWidth);
      } else if (reqWidth == 0) {
        sampleSize = (int) Math.floor((float) height / (float) reqHeight);
      } else {
        final int heightRatio = (int) Math.floor((float) height / (float) reqHeight);
        final int widthRatio = (int) Math.floor((float) width / (float) reqWidth);
        sampleSize = request.centerInside ? Math.max(heightRatio, widthRatio)
            : Math.min(heightRatio, widthRatio);
      }
    }
    options.inSampleSize = sampleSize;
    // Must be reset, or the second decode with these same options would return no pixels again.
    options.inJustDecodeBounds = false;
  }
}
