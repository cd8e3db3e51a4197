package com.weltazo.wflibrary.support;

/**
 * Interface defining methods for event consumers.
 */
public interface EventConsumer<T> {

  /**
   * Called on whichever thread publishes; ConsumerPublisher does not switch threads.
   */
  void consume(T result);
}
