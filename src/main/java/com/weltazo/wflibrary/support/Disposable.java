package com.weltazo.wflibrary.support;

/**
 * Indicating that implementing classes support internal state cleanup.
 */
public interface Disposable {

  /**
   * Releases internal state; ConsumerPublisher uses it to drop all registered consumers.
   */
  void dispose();

}
