/*
 * An immutable fingerprint location record (map, cell, x, y) decoded from a binary stream, with
 * equality and hashing over all four fields so equal records can serve as set or map keys.
 */
package com.weltazo.android.locate;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;

final class LocationRecord {
    private static final boolean DEBUG;
    final long cellId;
    final long mapId;
    final int x;
    final int y;

    static {
        DEBUG = false;
    }

    private LocationRecord(final long cellId, final long mapId, final int x, final int y) {
        this.cellId = cellId;
        this.mapId = mapId;
        this.x = x;
        this.y = y;
    }

    @Override
    public final int hashCode() {
        // Folds each long's high and low halves, then mixes the four fields with the usual factor
        // of 31. It uses the same fields as equals, which keeps the two consistent.
        return (((int) (this.cellId ^ this.cellId >>> 32) * 31 + (int) (this.mapId ^ this.mapId >>> 32)) * 31 + this.x) * 31 + this.y;
    }

    @Override
    public final boolean equals(final Object o) {
        boolean b = true;
        if (o != this) {
            if (!(o instanceof LocationRecord)) {
                b = false;
            } else if (this.x != ((LocationRecord) o).x) {
                b = false;
            } else if (this.y != ((LocationRecord) o).y) {
                b = false;
            } else if (this.cellId != ((LocationRecord) o).cellId) {
                b = false;
            } else if (this.mapId != ((LocationRecord) o).mapId) {
                b = false;
            }
        }
        return b;
    }

    public static LocationRecord read(final DataInputStream dataInputStream) throws IOException {
        final long mapId = dataInputStream.readLong();
        // The stream holds the map id before the cell id, the reverse of the constructor's
        // parameter order.
        final long cellId = dataInputStream.readLong();
        final int x = dataInputStream.readInt();
        final int y = dataInputStream.readInt();
        // DEBUG is fixed to false, so this logging runs only if the constant is changed.
        if (LocationRecord.DEBUG) {
            Log.d("LocationRecord", "mapId=" + mapId + ", cellId=" + cellId + ", x=" + x + ", y=" + y);
        }
        return new LocationRecord(cellId, mapId, x, y);
    }
}
