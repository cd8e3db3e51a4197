package com.weltazo.wflibrary.support;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import com.weltazo.sdk.FeatureFlags;

/**
 * This class implements consumer registration and publishing of recent result to all registered
 * consumers.
 * <p>
 * This class publishes `T` objects to consumers of `C`.
 */
abstract public class ConsumerPublisher<T, C extends EventConsumer<T>> implements Disposable {

  /**
   * Guarded by its own monitor. Because it is a set, registering the same consumer twice keeps one
   * entry.
   */
  private final Collection<C> consumers;

  public ConsumerPublisher() {
    consumers = new HashSet<>();
  }

  /**
   * Registers a consumer to this provider.
   *
   * @param corpsConsumer the consumer of these events
   */
  public void register(C corpsConsumer) {
    synchronized (consumers) {
      if (FeatureFlags.enabled) {
        Log.v(getClass().getSimpleName(), "register consumer: " + corpsConsumer.toString());
      }
      consumers.add(corpsConsumer);
    }
  }

  public void registerAll(Collection<C> newConsumers) {
    synchronized (consumers) {
      consumers.addAll(newConsumers);
    }
  }

  /**
   * Unregisters a consumer.
   *
   * @param corpsConsumer consumer to remove.
   */
  public void unregister(C corpsConsumer) {
    synchronized (consumers) {
      if (FeatureFlags.enabled) {
        Log.v(getClass().getSimpleName(), "unregister consumer: " + corpsConsumer.toString());
      }
      consumers.remove(corpsConsumer);
    }
  }

  public void unregisterAll() {
    synchronized (consumers) {
      consumers.clear();
    }
  }

  /**
   * Publishes the given object to all registered consumers.
   *
   * @param object the object to publish.
   */
  public void publishToAll(T object) {
    // Consumers are called on a copy taken under the lock, so a consumer may register or
    // unregister during consume without concurrent modification or holding the lock.
    List<C> snapshot;
    synchronized (consumers) {
      snapshot = new ArrayList<>(consumers);
    }
    for (C consumer : snapshot) {
      consumer.consume(object);
    }
  }

  /**
   * Publishes the given object to a particular consumer.
   *
   * @param consumer the consumer.
   * @param object   the object.
   */
  public void publishTo(C consumer, T object) {
    // Does not check registration; any consumer passed in receives the object.
    consumer.consume(object);
  }

  /**
   * @return the collection of consumers.
   */
  public Collection<C> getConsumers() {
    synchronized (consumers) {
      // Returns a copy, so changing it does not affect registrations.
      return new ArrayList<>(consumers);
    }
  }

  /**
   * @return the size of consumers.
   */
  public int size() {
    synchronized (consumers) {
      return consumers.size();
    }
  }

  /**
   * @return `true` if there are no consumers.
   */
  public boolean noConsumers() {
    synchronized (consumers) {
      return consumers.isEmpty();
    }
  }

  /**
   * Clears the last result so that it is no longer available on {@link #getLastResult()}.
   */
  public abstract void clearLastResult();

  /**
   * @return the last result published either to all or to a particular consumer, if any.
   */
  public abstract T getLastResult();

  @Override
  public void dispose() {
    // Only drops consumers; the last result stays until clearLastResult.
    unregisterAll();
  }

  @Override
  protected void finalize() throws Throwable {
    dispose();
    super.finalize();
  }
}
