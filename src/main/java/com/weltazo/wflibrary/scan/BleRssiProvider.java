package com.weltazo.wflibrary.scan;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.weltazo.android.locate.LocationEntity;
import com.weltazo.android.locate.LocationProvider;
import com.weltazo.sdk.FeatureFlags;
import com.weltazo.sdk.RuntimeConfig;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.sdk.Weltazo;
import com.weltazo.sdk.utils.WFLocationUtils;
import com.weltazo.wflibrary.analytics.AnalyticsEntity;
import com.weltazo.wflibrary.analytics.AnalyticsManager;
import com.weltazo.wflibrary.database.Database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * BLE scanner that aggregates scan results on a scanner thread, taking samples over durations based on the runtime
 * configuration.
 *
 * When registering this provider as the first listener, a scan thread will be created. When no listeners are left,
 * the scan thread will be stopped.
 */
@SuppressLint("NewApi") // isBleAvailable() prevents usage
public class BleRssiProvider extends ScanIntervalPolicy {
    private static final String TAG = BleRssiProvider.class.getSimpleName();

    private final static long ONE_SECOND_MS = TimeUnit.SECONDS.toMillis(1);

    private final BluetoothAdapter bluetoothAdapter;

    private final Context appContext;
    public ScanThread scanThread;

    /**
     * Extra time (ms) added to the scan length as a timeout.
     */
    private final int defaultScanLengthMs = 2000;

    /**
     * Initial value before any registration. For example, ratio 1.5 gives 1500 + 2000 = 3500 ms.
     * register recomputes it.
     */
    long scanLengthMs = (long) (RuntimeConfig.getRatio() * ONE_SECOND_MS) + defaultScanLengthMs; // Includes timeout

    public BleRssiProvider(Context context) {
        appContext = context.getApplicationContext();
        BluetoothManager bluetoothManager = null;
        if (WFLocationUtils.isBleAvailable(context)) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        // The adapter is null when BLE is unavailable.
        bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    /**
     * Returns the default scan length, scaled by the runtime ratio.
     *
     * @return Time (ms) of a scan.
     */
    @Override
    public final long getMinInterval() {
        return (long) (RuntimeConfig.getRatio() * ONE_SECOND_MS);
    }

    /**
     * Returns the scan length including the timeout.
     *
     * @return Time (ms) of a scan plus the timeout.
     */
    @Override
    public final long getMaxInterval() {
        return scanLengthMs;
    }

    @Override
    public List<DeviceRssi> getLastResult() {
        // Returns a copy, so callers do not see the list cleared and refilled by later cycles.
        // Returns an empty list while no thread runs.
        ScanThread thread = scanThread;
        if (thread == null) {
            return Collections.emptyList();
        }
        synchronized (thread.results) {
            return new ArrayList<>(thread.results);
        }
    }

    @Override
    public void clearLastResult() {
        // Nothing to do here
    }

    @Override
    public void register(ScanListener consumer) {
        super.register(consumer);
        // Only the first listener starts a thread; later listeners share it.
        if (size() == 1 && scanThread == null) {

            Map<String, String> venueConfigs = null;

            if (Weltazo.isVenueInitialized()) {
                venueConfigs = Database.getVenue(Weltazo.getActiveState().getVenueId()).getConfig();
            }

            long localScanLengthMs;

            if (venueConfigs != null) {
                // ble_scan_length is in seconds: "3" gives 3000 ms scans and a 5000 ms max
                // interval. A missing, zero, negative or non-numeric value falls back to
                // getMinInterval.
                String bleScanLength = venueConfigs.get("ble_scan_length");
                long bleScanSeconds = 0;
                if (bleScanLength != null) {
                    try {
                        bleScanSeconds = Long.parseLong(bleScanLength);
                    } catch (NumberFormatException e) {
                        bleScanSeconds = 0;
                    }
                }
                if (bleScanSeconds > 0) {
                    localScanLengthMs = bleScanSeconds * TimeUnit.SECONDS.toMillis(1);
                } else {
                    localScanLengthMs = getMinInterval();
                }
            } else {
                localScanLengthMs = getMinInterval();
            }

            scanLengthMs = localScanLengthMs + defaultScanLengthMs; // Includes timeout
            scanThread = new ScanThread(bluetoothAdapter);
            scanThread.setScanLengthMs(localScanLengthMs, scanLengthMs);
            scanThread.running = true;
            // Starts the no-signal window now. A lastSeenTime of 0 would exceed the 10 s timeout
            // after the first cycle and trigger the broadcast and wait at once.
            scanThread.scanner.updateLastSeen();
            scanThread.start();
        }
    }

    @Override
    public void unregister(ScanListener consumer) {
        super.unregister(consumer);
        if (noConsumers()) {
            stopScanThread();
        }
    }

    @Override
    public void unregisterAll() {
        super.unregisterAll();
        if (noConsumers()) {
            stopScanThread();
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        stopScanThread();
    }

    private void stopScanThread() {
        // Clears the flag and interrupts the thread, so a sleep or a wait on waitLock in progress
        // ends at once, and its finally block stops the scan.
        if (scanThread != null) {
            scanThread.running = false;
            scanThread.interrupt();
            scanThread = null;
        }
    }

    /**
     * Thread that repeatedly scans for BLE devices, averages the RSSI per device and publishes the results to the
     * consumers.
     */
    public final class ScanThread extends Thread {
        /**
         * Duration (ms) of each scan.
         */
        volatile long scanLengthMs;

        /**
         * If no BLE device is seen for this length of time, a broadcast is sent and the thread waits on waitLock.
         */
        private final long noSignalTimeoutMs = 10000;

        /**
         * Results to be passed to ScanListener. Accessed only under its own lock.
         */
        private final List<DeviceRssi> results;

        /**
         * Number of scan cycles to pass and preserve RSSI values before publishing and resetting.
         */
        private final int cyclesPerPublish; // Cycles between publishing scan results


        /**
         * Lock the thread waits on when no BLE device has been seen.
         */
        public final Object waitLock;
        /**
         * Written by the provider's thread and read by the scan thread, hence volatile.
         */
        volatile boolean running;
        private int cycleCount;

        final Scanner scanner;

        ScanThread(BluetoothAdapter bluetoothAdapter) {

            waitLock = new Object();
            results = new ArrayList<>();
            cyclesPerPublish = RuntimeConfig.getLevel();
            running = false;
            cycleCount = 0;

            // Lollipop and later use BluetoothLeScanner; older levels use the LeScanCallback API.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scanner = new LollipopScanCallback(bluetoothAdapter);
            } else {
                scanner = new LegacyScanCallback(bluetoothAdapter);
            }
        }

        /**
         * Clamps the scan duration: below 500 becomes 500, and above scanLength becomes
         * scanLength. For example, 300 gives 500, and 3000 with 5000 stays 3000.
         */
        public final void setScanLengthMs(long scanInterval, long scanLength) {
            if (scanInterval < 500) {
                scanLengthMs = 500;
            } else if (scanInterval > scanLength) {
                scanLengthMs = scanLength;
            } else {
                scanLengthMs = scanInterval;
            }
        }

        /**
         * Start a Bluetooth scan, sleep for a set interval, and stop the scan. Results are averaged over a period of
         * time and passed to the consumer.
         */
        @Override
        public final void run() {
            cycleCount = 0;

            try {
                while (running) {
                    synchronized (this) {
                        if (!running) {
                            break;
                        }
                        // The count rises until it reaches cyclesPerPublish; the next cycle then
                        // clears the averages and restarts the count at 1. With level 3, every
                        // publish comes after three cycles and averages three scans.
                        if (cycleCount >= cyclesPerPublish) {
                            // Publish cycle is complete, zero out readings and start again
                            scanner.clearRssi();
                            cycleCount = 1;
                        } else {
                            cycleCount += 1;
                        }
                        scanner.startScan();
                    }
                    // Interruption here leaves the loop, and the finally block stops the scan.
                    sleep(scanLengthMs);
                    synchronized (this) {
                        scanner.stopScan();
                    }

                    /*
                     * If no device has been seen within the timeout, broadcast NO_BLE_SEEN and wait until woken up.
                     */
                    synchronized (waitLock) {
                        // If no matching device has been seen for over 10 s, the thread broadcasts
                        // and blocks until waitLock is notified. Resetting last-seen afterwards
                        // gives a fresh 10 s before the next wait.
                        if (System.currentTimeMillis() - scanner.getLastSeenTime() > noSignalTimeoutMs) {
                            Intent mIntent = new Intent();
                            mIntent.setAction("com.weltazo.android.NO_BLE_SEEN");
                            appContext.sendBroadcast(mIntent);
                            waitLock.wait();
                            scanner.updateLastSeen();
                        }
                    }
                    synchronized (results) {
                        // Results are rebuilt every cycle, published or not, so getLastResult may
                        // return averages over fewer scans than a publish.
                        results.clear();
                        for (String rssiKey : scanner.getRssiMap().keySet()) {
                            int rssiAverage = scanner.getRssiMap().get(rssiKey).average();
                            if (FeatureFlags.enabled) {
                                Log.d(TAG, "Device: " + rssiKey + " Averaged RSSI: " + rssiAverage);
                            }
                            try {
                                // Out-of-range averages are dropped for this cycle only.
                                results.add(new DeviceRssi(rssiKey, rssiAverage));
                            } catch (IllegalArgumentException e) {
                                // Ignore, do not record this invalid reading
                            }
                        }
                    }
                    if (cycleCount >= cyclesPerPublish) {
                        Log.d(TAG, "publishing BLE data to consumers");
                        publishToAll(results);
                    }
                }
            } catch (InterruptedException e) {
                // Stopped below
            } finally {
                // Runs on every exit from the loop, including interruption.
                scanner.stopScan();
            }
        }
    }

    /**
     * Common face of both scan APIs, so the thread loop is the same on every API level.
     */
    private interface Scanner {
        void startScan();

        void stopScan();

        long getLastSeenTime();

        Map<String, RunningAverage> getRssiMap();

        void updateLastSeen();

        void clearRssi();
    }

    private final class LegacyScanCallback implements BluetoothAdapter.LeScanCallback, Scanner {
        private long lastSeenTime;
        private final Map<String, RunningAverage> rssiByDevice;
        private final List<String> reportedDevices;
        private final BluetoothAdapter adapter;

        private LegacyScanCallback(BluetoothAdapter adapter) {
            // Filled from scan callbacks while the scan thread reads and clears it, hence a
            // concurrent map.
            rssiByDevice = new ConcurrentHashMap<>();
            reportedDevices = new ArrayList<>();
            this.adapter = adapter;
        }

        @Override
        public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Only readings strictly between -120 and 0 count, and only from names containing
            // "WIF-" that are at least 17 characters long. The id is the first 16 characters, and
            // the suffix starts at index 17, skipping index 16. A 20-character name gives a
            // 16-character id and a 3-character suffix.
            if (rssi > -120 && rssi < 0) {
                String name = device.getName();
                if (name == null || !name.contains("WIF-") || name.length() < 17) {
                    return;
                }

                lastSeenTime = System.currentTimeMillis();
                String id = name.substring(0, 16);
                String suffix = name.substring(17);

                // At most one analytics event per id for this scanner's life, and only while a
                // venue is initialized. An id seen before that is reported later, once a venue is
                // initialized.
                if (Weltazo.isVenueInitialized() && !reportedDevices.contains(id)) {
                    AnalyticsManager analyticsManager = ServiceProvider.getAnalyticsManager();
                    LocationProvider locationProvider = ServiceProvider.getLocationProvider();
                    reportedDevices.add(id);

                    if (analyticsManager != null) {
                        analyticsManager.addEvent(new AnalyticsEntity(5,
                                locationProvider != null ? locationProvider.getLastResult() : LocationEntity.NULL, id,
                                suffix));
                    }
                }

                RunningAverage average = rssiByDevice.get(id);
                if (average == null) {
                    rssiByDevice.put(id, new RunningAverage(rssi));
                } else {
                    average.addSample(rssi);
                }
            }
        }

        @Override
        public final void startScan() {
            adapter.startLeScan(this);
        }

        @Override
        public final void stopScan() {
            adapter.stopLeScan(this);
        }

        @Override
        public final long getLastSeenTime() {
            return lastSeenTime;
        }

        @Override
        public final Map<String, RunningAverage> getRssiMap() {
            return rssiByDevice;
        }

        @Override
        public final void updateLastSeen() {
            lastSeenTime = System.currentTimeMillis();
        }

        @Override
        public final void clearRssi() {
            rssiByDevice.clear();
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private final class LollipopScanCallback extends ScanCallback implements Scanner {
        private long lastSeenTime;
        private BluetoothLeScanner scanner;
        private final Map<String, RunningAverage> rssiByDevice;
        private final List<String> reportedDevices;
        private final BluetoothAdapter adapter;
        private ScanSettings scanSettings;

        private LollipopScanCallback(BluetoothAdapter adapter) {
            rssiByDevice = new ConcurrentHashMap<>();
            reportedDevices = new ArrayList<>();
            this.adapter = adapter;
            ScanSettings.Builder settingsBuilder;
            settingsBuilder = new ScanSettings.Builder();
            // A report delay of 0 delivers results one by one through onScanResult rather than in
            // batches.
            settingsBuilder.setReportDelay(0);
            settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            scanSettings = settingsBuilder.build();

        }

        /**
         * Same range filter, name split and analytics rule as LegacyScanCallback.onLeScan.
         */
        private void handleScanResult(ScanResult result) {
            int rssi = result.getRssi();
            BluetoothDevice device = result.getDevice();
            if (rssi > -120 && rssi < 0) {
                String name = device.getName();
                if (name == null || !name.contains("WIF-") || name.length() < 17) {
                    return;
                }

                lastSeenTime = System.currentTimeMillis();
                String id = name.substring(0, 16);
                String suffix = name.substring(17);

                if (Weltazo.isVenueInitialized() && !reportedDevices.contains(id)) {
                    AnalyticsManager analyticsManager = ServiceProvider.getAnalyticsManager();
                    LocationProvider locationProvider = ServiceProvider.getLocationProvider();
                    reportedDevices.add(id);
                    if (analyticsManager != null) {
                        analyticsManager.addEvent(new AnalyticsEntity(5,
                                locationProvider != null ? locationProvider.getLastResult() : LocationEntity.NULL, id,
                                suffix));
                    }

                }

                RunningAverage average = rssiByDevice.get(id);
                if (average == null) {
                    rssiByDevice.put(id, new RunningAverage(rssi));
                } else {
                    average.addSample(rssi);
                }
            }
        }

        @Override
        public final void onScanResult(int callbackType, ScanResult result) {
            handleScanResult(result);
        }

        @Override
        public final void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                handleScanResult(result);
            }
        }

        /**
         * A failed scan just yields no readings; after 10 s of that, the no-signal broadcast
         * follows.
         */
        @Override
        public final void onScanFailed(int errorCode) {
            // Ignored
        }

        @Override
        public final void startScan() {
            if (adapter.getBluetoothLeScanner() != null) {
                // The first non-null scanner is cached, and stopScan uses that cached instance.
                if (scanner == null) {
                    scanner = adapter.getBluetoothLeScanner();
                }
                // No filters are passed, so every device is reported and filtered by name in
                // handleScanResult.
                scanner.startScan(null, scanSettings, this);
            }
        }

        @Override
        public final void stopScan() {
            if (scanner != null && adapter.getBluetoothLeScanner() != null) {
                scanner.stopScan(this);
            }
        }

        @Override
        public final long getLastSeenTime() {
            return lastSeenTime;
        }

        @Override
        public final Map<String, RunningAverage> getRssiMap() {
            return rssiByDevice;
        }

        @Override
        public final void updateLastSeen() {
            lastSeenTime = System.currentTimeMillis();
        }

        @Override
        public final void clearRssi() {
            rssiByDevice.clear();
        }
    }
}
