package com.squareup.picasso;

import android.graphics.Bitmap;

/**
 * A BitmapSource provides access to a Bitmap.
 *
 */
public interface BitmapSource {
  
  /**
   * Key of the Bitmap.
   */
  String getKey();
  
  /**
   * Retrieve a Bitmap.
   */
  Bitmap getBitmap();
}
