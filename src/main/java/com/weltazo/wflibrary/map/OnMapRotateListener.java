package com.weltazo.wflibrary.map;

import android.support.annotation.Keep;

/**
 * Kept through code shrinking; reports rotation angle, pivot and completion.
 */
@Keep
public interface OnMapRotateListener {
  /**
   * Called when the map is rotated.
   */
  void onRotate(float degrees, float pivotX, float pivotY);

  /**
   * Called when a rotation of the map has finished.
   */
  void onRotateFinished();
}
