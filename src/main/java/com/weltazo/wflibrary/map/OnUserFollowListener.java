package com.weltazo.wflibrary.map;

import android.support.annotation.Keep;

/**
 * Kept through code shrinking; reports when user following starts and ends.
 */
@Keep
public interface OnUserFollowListener {
  /**
   * Called when the map starts following the user.
   */
  void onUserFollowStarted();
  /**
   * Called when the map stops following the user.
   */
  void onUserFollowTerminated();
}
