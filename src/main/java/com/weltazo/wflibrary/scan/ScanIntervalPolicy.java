/*
 * Publishes RSSI lists to scan listeners and sets default interval bounds of 1000 to 5000 ms,
 * which subclasses can override.
 */
package com.weltazo.wflibrary.scan;

import com.weltazo.wflibrary.support.ConsumerPublisher;

import java.util.List;

public abstract class ScanIntervalPolicy
    extends ConsumerPublisher<List<DeviceRssi>, ScanListener> {

  public long getMinInterval() {
    return 1000;
  }

  public long getMaxInterval() {
    return 5000;
  }
}
