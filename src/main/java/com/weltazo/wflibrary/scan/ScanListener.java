/*
 * Receives each published list of device RSSI values from a scanner.
 */
package com.weltazo.wflibrary.scan;

import com.weltazo.wflibrary.support.EventConsumer;

import java.util.List;

public interface ScanListener extends EventConsumer<List<DeviceRssi>> {
}
