/*
 * Parses a binary fingerprint map and holds it in memory: location records, MAC addresses,
 * per-record-per-address tables of signal means and deviations, and a record-by-record byte table.
 * read consumes the stream strictly in order: header, record count and records, address count and
 * addresses, then the three tables. Each step depends on the counts read before it. A negative
 * record or address count, or an out-of-range table index, ends the parse with an IOException. The
 * getters index the stored tables directly.
 */
package com.weltazo.android.locate;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

class FingerprintMap {
    private static final String LOG_TAG;
    final float defaultMean;
    final ArrayList<LocationRecord> records;
    /**
     * A square table of recordCount by recordCount, unlike the means and deviations, which are
     * recordCount by addressCount.
     */
    private final byte[][] levels;
    private final float defaultStdDev;
    private final float[][] means;
    final ArrayList<MacAddress> macAddresses;
    final float[][] deviations;
    final long mapId;

    static {
        LOG_TAG = FingerprintMap.class.getSimpleName();
    }

    private FingerprintMap(final long mapId, final ArrayList<LocationRecord> records, final ArrayList<MacAddress> macAddresses, final float defaultMean, final float[][] means, final float defaultStdDev, final float[][] deviations, final byte[][] levels) {
        this.records = records;
        this.macAddresses = macAddresses;
        this.defaultMean = defaultMean;
        this.means = means;
        this.defaultStdDev = defaultStdDev;
        this.deviations = deviations;
        this.levels = levels;
        this.mapId = mapId;
    }

    /**
     * Indices passed to these getters are not checked; out-of-range values throw the usual list or
     * array exceptions.
     */
    public final LocationRecord getRecord(final int n) {
        return this.records.get(n);
    }

    public final float getMean(final int record, final int address) {
        return this.means[record][address];
    }

    public final byte getLevel(final int n, final int n2) {
        return this.levels[n][n2];
    }

    /**
     * The map id is read as a 32-bit int, so a stored zero or negative value marks the map
     * invalid.
     */
    public final boolean isValid() {
        return this.mapId > 0L;
    }

    private static int readCount(final DataInputStream dataInputStream) throws IOException {
        final int count = dataInputStream.readInt();
        // Rejecting negatives turns a corrupt count into an IOException instead of a failed array
        // allocation.
        if (count < 0) {
            throw new IOException("Invalid count: " + count);
        }
        return count;
    }

    private static int readIndex(final DataInputStream dataInputStream, final int size) throws IOException {
        final int index = dataInputStream.readInt();
        // Keeps a corrupt sparse-table index from writing outside its row, reporting it as an
        // IOException instead.
        if (index < 0 || index >= size) {
            throw new IOException("Index out of range: " + index);
        }
        return index;
    }

    public static FingerprintMap read(final DataInputStream dataInputStream) throws IOException {
        // Header layout: 8 skipped bytes and two ignored ints come before the map id and the two
        // defaults, followed by 4 more skipped bytes.
        dataInputStream.skipBytes(6);
        dataInputStream.skipBytes(2);
        dataInputStream.readInt();
        dataInputStream.readInt();
        final int mapId = dataInputStream.readInt();
        final float defaultMean = dataInputStream.readFloat();
        final float defaultStdDev = dataInputStream.readFloat();
        dataInputStream.skipBytes(4);
        final int recordCount = readCount(dataInputStream);
        final ArrayList<LocationRecord> records = new ArrayList<LocationRecord>();
        for (int i = 0; i < recordCount; ++i) {
            records.add(LocationRecord.read(dataInputStream));
        }
        final int addressCount = readCount(dataInputStream);
        final ArrayList<MacAddress> macAddresses = new ArrayList<MacAddress>();
        for (int j = 0; j < addressCount; ++j) {
            macAddresses.add(new MacAddress(dataInputStream.readLong()));
        }
        // Sparse rows: each row is filled with the default, then overridden by (index, value) pairs.
        final float[][] means = new float[recordCount][addressCount];
        for (int k = 0; k < recordCount; ++k) {
            Arrays.fill(means[k], defaultMean);
            // The per-row entry count is not validated; zero or a negative value leaves the row at
            // its default. For example, with 3 addresses and a default of -90, one pair (1, -60)
            // gives the row -90, -60, -90.
            for (int entryCount = dataInputStream.readInt(), l = 0; l < entryCount; ++l) {
                means[k][readIndex(dataInputStream, addressCount)] = dataInputStream.readFloat();
            }
        }
        final float[][] deviations = new float[recordCount][addressCount];
        for (int k = 0; k < recordCount; ++k) {
            Arrays.fill(deviations[k], defaultStdDev);
            for (int entryCount = dataInputStream.readInt(), l = 0; l < entryCount; ++l) {
                deviations[k][readIndex(dataInputStream, addressCount)] = dataInputStream.readFloat();
            }
        }
        // Level rows default to 0 and are indexed by record, not by address.
        final byte[][] levels = new byte[recordCount][recordCount];
        for (int k = 0; k < recordCount; ++k) {
            Arrays.fill(levels[k], (byte) 0);
            for (int entryCount = dataInputStream.readInt(), l = 0; l < entryCount; ++l) {
                // Level values are stored as floats and narrowed to a byte, so 3.7 becomes 3.
                levels[k][readIndex(dataInputStream, recordCount)] = (byte) dataInputStream.readFloat();
            }
        }
        return new FingerprintMap(mapId, records, macAddresses, defaultMean, means, defaultStdDev, deviations, levels);
    }
}
