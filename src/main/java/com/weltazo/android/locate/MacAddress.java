/*
 * Wraps a 64-bit key read from a fingerprint map and renders its low 48 bits as a colon-separated,
 * upper-case MAC string. Its equality also accepts that string or the raw key as a Long.
 */
package com.weltazo.android.locate;

import android.annotation.SuppressLint;

final class MacAddress {
    final long cellKey;
    private final String address;

    MacAddress(long cellKey) {
        this.cellKey = cellKey;
        // Left-pads the hex form with zeros and keeps the last 12 digits, so higher bits are
        // dropped: key 0x1A2B becomes 00:00:00:00:1A:2B.
        this.address = format(("000000000000" + Long.toHexString(cellKey)).substring(("000000000000" + Long.toHexString(cellKey)).length() - 12));
    }

    // Formats 12 hex digits as colon-separated upper-case pairs.
    @SuppressLint(value = "DefaultLocale")
    private static String format(final String address) {
        final StringBuilder sb = new StringBuilder(17);
        sb.append(address.subSequence(0, 2));
        for (int i = 1; i < 6; ++i) {
            sb.append(":");
            sb.append(address.subSequence(i * 2, (i + 1) * 2));
        }
        return sb.toString().toUpperCase();
    }

    @Override
    public final String toString() {
        return this.address;
    }

    @Override
    public final int hashCode() {
        return (int) (this.cellKey ^ (this.cellKey >>> 32));
    }

    @Override
    public final boolean equals(final Object other) {
        boolean b = true;
        if (other != this) {
            // The string comparison is case-sensitive against the upper-case form, so a lower-case
            // address string compares unequal.
            if (other instanceof String) {
                b = this.address.equals(other);
            } else if (other instanceof Long) {
                b = other.equals(this.cellKey);
            } else if (!this.getClass().equals(other.getClass())) {
                b = false;
            } else if (this.cellKey != ((MacAddress) other).cellKey) {
                b = false;
            }
        }
        return b;
    }
}
