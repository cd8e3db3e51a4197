/*
 * Turns each Wi-Fi or BLE scan into a location estimate. The constructor works out, for every
 * fingerprint record, its exit-cell flag and the other records it is linked to, and indexes each
 * map address by its 48-bit value. estimate matches scan ids to address columns, predicts, updates
 * the carried weights in place, and ranks them to pick the best record. weights and sorter are
 * mutated on every call without locking, so calls must not overlap. dispose only makes later
 * estimates return LocationEntity.NULL.
 */
package com.weltazo.android.locate;

import com.weltazo.sdk.SdkOptions;
import com.weltazo.wflibrary.database.Database;
import com.weltazo.wflibrary.scan.DeviceRssi;
import com.weltazo.wflibrary.support.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bayesian cell estimate over a fingerprint map: one weight per record, carried from scan to scan.
 * Before each scan some weight flows to the records linked by a non-zero level and a little to all;
 * then each weight is multiplied by the Gaussian likelihood of the heard RSSI values at that record.
 */
final class Estimator implements Disposable {
    /**
     * STAY is the mass a record keeps on each step. MOVE is spread evenly over its linked records,
     * and the remaining 0.05 goes evenly to all n records, so the prior sums to 1 when the weights
     * do. A record with no links keeps STAY + MOVE = 0.95.
     */
    private static final double STAY = 0.8;
    private static final double MOVE = 0.15;
    /**
     * A floor on a record's RSSI spread, so a zero or tiny deviation cannot make z and the log
     * term blow up.
     */
    private static final float MIN_DEVIATION = 1f;
    /**
     * Stripped from BLE device ids before the hex parse; Wi-Fi ids keep their form apart from
     * dropped colons.
     */
    private static final String BLE_PREFIX = "WIF-";

    final FingerprintMap map;
    /**
     * Starts uniform at 1/n each (0.25 for n = 4), with max(n, 1) keeping an empty map from
     * dividing by zero; every successful estimate normalizes it again.
     */
    final double[] weights;
    private final boolean ble;
    /**
     * exitCells[k] marks record k as an exit cell; the summed weight of those records becomes the
     * entity's exit probability.
     */
    private final boolean[] exitCells;
    /**
     * neighbours[k] lists every other record i whose map level from k is non-zero, built once with
     * n² level lookups.
     */
    private final int[][] neighbours;
    private final Map<Long, Integer> addressIndex = new HashMap<>();
    private final MergeSorter sorter;
    private volatile boolean disposed = false;

    Estimator(FingerprintMap map, SdkOptions.LocationProviderType providerType) {
        this.map = map;
        int n = map.records.size();
        weights = new double[n];
        Arrays.fill(weights, 1.0 / Math.max(n, 1));
        ble = providerType == SdkOptions.LocationProviderType.BLE_PROVIDER
                || providerType == SdkOptions.LocationProviderType.BLE_LOGGING_PROVIDER;
        exitCells = new boolean[n];
        neighbours = new int[n][];
        for (int k = 0; k < n; k++) {
            exitCells[k] = Database.isExitCell(map.getRecord(k).cellId);
            List<Integer> linked = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                if (i != k && map.getLevel(k, i) != 0) {
                    linked.add(i);
                }
            }
            neighbours[k] = new int[linked.size()];
            for (int i = 0; i < neighbours[k].length; i++) {
                neighbours[k][i] = linked.get(i);
            }
        }
        // The key is an address's cellKey and the value is its column j in the mean and deviation
        // tables; if a cellKey repeats, the last column wins.
        for (int j = 0; j < map.macAddresses.size(); j++) {
            addressIndex.put(map.macAddresses.get(j).cellKey, j);
        }
        sorter = new MergeSorter(n);
    }

    /**
     * Wi-Fi ids are BSSIDs ("aa:bb:cc:dd:ee:ff"), BLE ids "WIF-" and 12 hex digits; both name the
     * map's addresses by their 48-bit value.
     */
    private Integer addressOf(String deviceId) {
        // The prefix is removed only in BLE mode, and colons are dropped in either mode, so
        // "aa:bb:cc:dd:ee:ff" parses as the hex value aabbccddeeff.
        String hex = ble && deviceId.startsWith(BLE_PREFIX) ? deviceId.substring(BLE_PREFIX.length()) : deviceId;
        try {
            return addressIndex.get(Long.parseLong(hex.replace(":", ""), 16));
        } catch (NumberFormatException e) {
            // Ids that are not hex, or are too long for a long, are treated as unknown devices and
            // skipped.
            return null;
        }
    }

    /**
     * Returns the most probable record, or LocationEntity.NULL when no heard device is in the map.
     */
    LocationEntity estimate(List<DeviceRssi> scan) {
        int n = weights.length;
        List<int[]> heard = new ArrayList<>();
        for (DeviceRssi device : scan) {
            Integer j = addressOf(device.deviceId);
            if (j != null) {
                // Each pair is the address column and the RSSI truncated to an int.
                heard.add(new int[]{j, (int) device.rssi});
            }
        }
        // Returning here leaves the weights untouched, so a scan with no known device does not
        // shift the estimate.
        if (disposed || n == 0 || heard.isEmpty()) {
            return LocationEntity.NULL;
        }

        // The weights are renormalized here as well, so the prediction step works on a
        // distribution that sums to 1.
        double total = 0;
        for (double w : weights) {
            total += w;
        }
        double[] prior = new double[n];
        for (int k = 0; k < n; k++) {
            double w = weights[k] / total;
            // With n = 4, every record first receives 0.05 / 4 = 0.0125 regardless of its weight,
            // so no record's prior is zero.
            prior[k] += (1 - STAY - MOVE) / n;
            if (neighbours[k].length == 0) {
                prior[k] += (STAY + MOVE) * w;
            } else {
                prior[k] += STAY * w;
                // Example: a weight of 0.5 with two neighbours keeps 0.4 and gives 0.15 × 0.5 / 2
                // = 0.0375 to each neighbour.
                for (int i : neighbours[k]) {
                    prior[i] += MOVE * w / neighbours[k].length;
                }
            }
        }

        double[] logLikelihood = new double[n];
        double best = Double.NEGATIVE_INFINITY;
        // Sums the log Gaussian density over the heard devices only, leaving out the log √(2π)
        // term, which is the same for every record.
        for (int i = 0; i < n; i++) {
            for (int[] reading : heard) {
                double sigma = Math.max(map.deviations[i][reading[0]], MIN_DEVIATION);
                // Example: a mean of -70, sigma 4 and a reading of -78 give z = -2, which
                // subtracts log 4 + 2 ≈ 3.39.
                double z = (reading[1] - map.getMean(i, reading[0])) / sigma;
                logLikelihood[i] -= Math.log(sigma) + z * z / 2;
            }
            best = Math.max(best, logLikelihood[i]);
        }
        double sum = 0;
        for (int i = 0; i < n; i++) {
            // Subtracting the best log-likelihood keeps the top record's factor at exactly 1, so
            // not every product can underflow to zero. The shift cancels out in the normalization
            // below.
            weights[i] = prior[i] * Math.exp(logLikelihood[i] - best);
            sum += weights[i];
        }

        double[] ranked = new double[n];
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            weights[i] /= sum;
            ranked[i] = weights[i];
            order[i] = i;
        }
        // order is reordered along with ranked; the code then reads order[0] and ranked[0] as the
        // best record and its probability.
        sorter.sort(ranked, order);
        LocationRecord record = map.getRecord(order[0]);
        float exitProbability = 0f;
        float mapProbability = 0f;
        for (int i = 0; i < n; i++) {
            if (exitCells[i]) {
                exitProbability += weights[i];
            }
            // mapProbability sums the weight of every record on the best record's map, including
            // the best record itself.
            if (map.getRecord(i).mapId == record.mapId) {
                mapProbability += weights[i];
            }
        }
        return new LocationEntity(record.cellId, record.x, record.y, (float) ranked[0], record.mapId,
                exitProbability, mapProbability);
    }

    @Override
    public void dispose() {
        // Volatile so the next estimate on another thread sees it; an estimate already past the
        // check still runs to its end.
        disposed = true;
    }
}
