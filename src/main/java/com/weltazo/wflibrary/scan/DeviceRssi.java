package com.weltazo.wflibrary.scan;

import android.support.annotation.NonNull;

/**
 * Encapsulates a RSSI reading for a particular device.
 */
public final class DeviceRssi {
    @NonNull
    public final String deviceId;
    public final long rssi;

    /**
     * Creates a DeviceRssi entity.
     *
     * @param rssi The rssi signal from a bluetooth device. Throws an IllegalArgumentException if invalid (valid range
     *             -120 to -1).
     */
    public DeviceRssi(@NonNull String deviceId, int rssi) {
        // The accepted range is -120 to -1 inclusive; anything else throws
        // IllegalArgumentException. Any other failure here is rethrown as IllegalArgumentException
        // too.
        try {
            if (rssi >= 0 || rssi < -120) {
                throw new IllegalArgumentException("Rssi level is invalid");
            } else {
                this.deviceId = deviceId;
                this.rssi = rssi;
            }
        } catch (Throwable e) {
            throw new IllegalArgumentException(e.getMessage());
        }

    }

    @Override
    public final String toString() {
        return deviceId + "|" + rssi;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceRssi that = (DeviceRssi) o;
        return deviceId.equals(that.deviceId);

    }

    @Override
    public final int hashCode() {
        return deviceId.hashCode();
    }
}
