package com.weltazo.wflibrary.map;

import android.support.annotation.Keep;

/**
 * Kept through code shrinking; implemented by apps to observe rotation.
 */
@Keep
public interface OnDynamicRotationListener {
  /**
   * Called when dynamic rotation of the map starts.
   */
  void onDynamicRotationStarted();

  /**
   * Called when dynamic rotation of the map ends.
   */
  void onDynamicRotationTerminated();
}
