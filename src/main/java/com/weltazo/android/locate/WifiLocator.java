/*
 * Turns batches of device signal readings into published locations for one venue. Each batch goes
 * through the current map's Estimator, then through the TransitionFilter, which may switch the
 * estimate to another map and so trigger loading that map's fingerprints from LocatorDataCache,
 * and then through the averaging window. Publishing is gated: a nonzero-probability estimate is
 * published only after a load forced a broadcast, when the motion detector saw movement, or when
 * the estimate moved at least 4.5 m from the last published one. If a map file can't be read, a
 * background thread fetches it from the server and loads it, while busy or cacheMissing makes
 * scans be dropped.
 */
package com.weltazo.android.locate;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.weltazo.sdk.InitLocationState;
import com.weltazo.sdk.RuntimeConfig;
import com.weltazo.sdk.SdkOptions;
import com.weltazo.sdk.internal.api.ServerSync;
import com.weltazo.wflibrary.database.Database;
import com.weltazo.wflibrary.scan.DeviceRssi;
import com.weltazo.wflibrary.scan.ScanListener;

import java.util.List;
import java.util.Map;

public class WifiLocator extends LocationProvider implements ScanListener {
    private static final String logTag = WifiLocator.class.getSimpleName();
    private final long venueId;
    /**
     * Replaced together with both filters on every map load by initWindow.
     */
    private Estimator estimator;
    /**
     * Latest filtered estimate. It is replayed to newly registered consumers and tells reload
     * which map and cell to fetch.
     */
    private LocationEntity lastEntity;
    private final Object lock = new Object();
    /**
     * Guards busy and cacheMissing, which make onScanResults drop batches while a reload runs or
     * after one has failed.
     */
    public final Object publishLock = new Object();
    /**
     * Last published entity; the reference point for the distance test in onScanResults.
     */
    private LocationEntity lastResult = LocationEntity.NULL;
    /**
     * Set on every map load so the next estimate is published even without movement; cleared after
     * each publish.
     */
    private boolean forceBroadcast = true;
    private Context context;
    /**
     * Pass-through placeholders, used only until initWindow installs the real filters during
     * construction.
     */
    private LocationFilter transitionFilter = new LocationFilter() {
        @Override
        public final LocationEntity filter(LocationEntity data) {
            return data;
        }

        @Override
        public final void dispose() {
        }
    };
    private LocationFilter window = new LocationFilter() {
        @Override
        public final LocationEntity filter(LocationEntity data) {
            return data;
        }

        @Override
        public final void dispose() {
        }
    };
    private volatile boolean disposed = false;
    public volatile boolean busy = false;
    /**
     * Set when a reload fails; this class never clears it, so estimation stays off afterwards.
     */
    public volatile boolean cacheMissing = false;

    private MotionDetector stepDetector;
    private final SdkOptions.LocationProviderType providerType;

    @Override
    public void consume(List<DeviceRssi> e) {
        onScanResults(e);
    }

    @Override
    public LocationEntity getLastResult() {
        return lastResult;
    }

    /**
     * A new consumer immediately receives the current lastEntity, even if it was never published,
     * including the NULL sentinel after a load that didn't find the start cell.
     */
    @Override
    public void register(LocationConsumer eventConsumer) {
        LocationConsumer locationConsumer = (LocationConsumer) eventConsumer;
        super.register(locationConsumer);
        if (lastEntity != null) {
            publishTo(locationConsumer, lastEntity);
        }
    }

    /**
     * The window size comes from the venue config key ble_locator_window for the two BLE provider
     * types, or wifi_locator_window for the others, when the value is present and positive.
     * Otherwise it falls back to RuntimeConfig.getCount() for BLE or getLimit() for the others.
     * For example, "5" sets 5, while "0" falls back. A non-numeric value makes parseInt throw
     * NumberFormatException.
     */
    private WifiLocator(Context ctx, InitLocationState initState, FingerprintMap map,
                        InitLocationState.Locator locatorState) {
        super(ctx, initState);
        providerType = locatorState.type;
        venueId = initState.getVenueId();
        context = ctx;
        Map<String, String> config = Database.getVenue(venueId).getConfig();

        if (providerType == SdkOptions.LocationProviderType.BLE_LOGGING_PROVIDER ||
                providerType == SdkOptions.LocationProviderType.BLE_PROVIDER) {

            if (config != null) {
                String bleLocatorWindow = config.get("ble_locator_window");

                if (bleLocatorWindow != null && Integer.parseInt(bleLocatorWindow) > 0) {
                    AveragingLocationFilter.setWindowSize(Integer.parseInt(config.get
                            ("ble_locator_window")));
                } else {
                    AveragingLocationFilter.setWindowSize(RuntimeConfig.getCount());
                }
            } else {
                AveragingLocationFilter.setWindowSize(RuntimeConfig.getCount());
            }

        } else {

            if (config != null) {
                String wifiLocatorWindow = config.get("wifi_locator_window");

                if (wifiLocatorWindow != null && Integer.parseInt(wifiLocatorWindow) > 0) {
                    AveragingLocationFilter.setWindowSize(Integer.parseInt(config.get
                            ("wifi_locator_window")));
                } else {
                    AveragingLocationFilter.setWindowSize(RuntimeConfig.getLimit());
                }
            } else {
                AveragingLocationFilter.setWindowSize(RuntimeConfig.getLimit());
            }

        }

        initWindow(map, initState.getCellId());
        Context appContext = ctx.getApplicationContext();
        // Checked under lock, so a dispose that has already run leaves no motion detector or
        // sensor thread started for this locator.
        synchronized (lock) {
            if (!disposed) {
                initWindow(map, initState.getCellId());
                stepDetector = new MotionDetector(appContext);
                forceBroadcast = true;
                new SensorThread(stepDetector, MotionDetector.LOG_TAG).start();
            }
        }
    }

    /**
     * Any failure, including a missing cache file for the start map, surfaces as
     * LocatorInitializationException.
     */
    public static WifiLocator create(Context ctx, InitLocationState initState,
                                     InitLocationState.Locator locatorState) {
        try {
            FingerprintMap map = LocatorDataCache.loadByMapId(initState.getVenueId(),
                    initState.getMapId());
            return new WifiLocator(ctx, initState, map, locatorState);
        } catch (Exception e) {
            throw new LocatorInitializationException(e);
        }
    }

    /**
     * Synchronized on this locator, so batches are processed one at a time; empty batches are
     * ignored.
     */
    private synchronized  void onScanResults(List<DeviceRssi> signatures) {
        if (lastEntity != null && signatures.size() != 0) {
            synchronized (publishLock) {
                if (busy || cacheMissing) {
                    return;
                }
            }
            LocationEntity data = estimator.estimate(signatures);
            // A NULL or zero-probability estimate leaves the filters and lastEntity untouched.
            if ((data != LocationEntity.NULL) && data.probability != 0f) {
                data = transitionFilter.filter(data);
                // The transition filter moved the estimate to another map, so that map's
                // fingerprints are loaded. If its file can't be read, the entity is kept so reload
                // fetches the right map, and this batch ends without publishing.
                if (data.mapId != lastEntity.mapId) {
                    try {
                        synchronized (lock) {
                            if (!disposed) {
                                loadMap(data.mapId, data.cellId);
                            }
                        }
                    } catch (LocatorInitializationException e) {
                        lastEntity = data;
                        reload();
                        return;
                    }
                }
                // When the map changed, this goes into the fresh window that loadMap just seeded.
                lastEntity = window.filter(data);
            }
            // Example: at 0.1 metres per pixel the threshold is 20.25/0.01 = 2025 squared pixels,
            // or 45 pixels. A move of (30,40), which is 50 pixels, publishes, while (20,20), about
            // 28 pixels, doesn't. When lastEntity and lastResult are on different maps, the test
            // counts as not far.
            if (data.probability != 0f && !this.forceBroadcast && !stepDetector.isMoving()) {
                // without a detected step, publish only if the estimate moved far enough
                boolean hasTraveledFar = false;
                if (lastEntity != null && lastEntity.mapId == lastResult.mapId) {
                    float metersPerPixel = Database.getMap(lastEntity.mapId).getScalingFactor();
                    float dx = (lastResult.xCoordinate - lastEntity.xCoordinate);
                    float dy = (lastResult.yCoordinate - lastEntity.yCoordinate);
                    hasTraveledFar = dx * dx + dy * dy >= 20.25F / (metersPerPixel * metersPerPixel);
                }
                if (!hasTraveledFar) {
                    Log.v(logTag, "Step not detected.");
                    return;
                }
            }
            Log.d(logTag, "Has walked: " + stepDetector.isMoving() + " Force Broadcast: " +
                    this.forceBroadcast);
            publishToAll(lastEntity);
            lastResult = lastEntity;
            MotionDetector detector = stepDetector;
            // Resetting the motion flag under the detector's lock means the next publish again
            // needs fresh movement, distance or a forced broadcast.
            synchronized (detector.lock) {
                detector.moving = false;
            }
            this.forceBroadcast = false;
            Log.v(logTag, "Broadcast new location.");
        }
    }

    /**
     * busy is raised before the thread starts so scans stop at once. The thread fetches this map's
     * data for the provider type, then loads it. Any RuntimeException sets cacheMissing and
     * broadcasts NO_LOCATOR_DATA_CACHE, and busy is cleared either way.
     */
    public final void reload() {
        synchronized (publishLock) {
            busy = true;
        }
        Thread reload = new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    ServerSync.fetchLocalDataForProvider(venueId, lastEntity.mapId, providerType);
                    loadMap(lastEntity.mapId, lastEntity.cellId);
                } catch (RuntimeException e) { // a failed fetch (RetrofitError) or load
                    synchronized (publishLock) {
                        cacheMissing = true;
                    }
                    Intent intent = new Intent();
                    intent.setAction("com.weltazo.android.NO_LOCATOR_DATA_CACHE");
                    context.sendBroadcast(intent);
                } finally {
                    synchronized (publishLock) {
                        busy = false;
                    }
                }
            }
        });
        reload.start();
    }

    /**
     * Wraps every load failure in LocatorInitializationException, the type onScanResults catches
     * to start a reload.
     */
    private void loadMap(long mapId, long lastCellId) {
        try {
            forceBroadcast = true;
            initWindow(LocatorDataCache.loadByMapId(venueId, mapId), lastCellId);
        } catch (Exception e) {
            throw new LocatorInitializationException(e);
        }
    }

    /**
     * Builds a fresh estimator and filters for the map, then seeds them with the last known cell.
     * If the map has a record with that cell id, the estimator weight at its index becomes 0.75
     * (only when the map is valid). A probability-1.0 entity at the record's coordinates then
     * becomes both lastEntity and lastResult; otherwise both become NULL.
     */
    private void initWindow(FingerprintMap map, long lastCellId) {
        estimator = new Estimator(map, providerType);
        transitionFilter = new TransitionFilter(map.mapId);
        window = new AveragingLocationFilter();
        FingerprintMap estimatorMap = estimator.map;
        int cellIndex = -1;
        for (int i = 0; i < estimatorMap.records.size(); i++) {
            if (estimatorMap.records.get(i).cellId == lastCellId) {
                cellIndex = i;
                break;
            }
        }
        LocationEntity entity;
        if (cellIndex >= 0) {
            if (estimatorMap.isValid()) {
                estimator.weights[cellIndex] = 0.75;
            }
            LocationRecord record = estimatorMap.getRecord(cellIndex);
            entity = new LocationEntity(record.cellId, record.x, record.y, 1.0F,
                    estimatorMap.mapId, 0.0F, 0.0F);
        } else {
            entity = LocationEntity.NULL;
        }

        lastEntity = entity;
        lastResult = lastEntity;

        if (lastEntity != null) {
            Log.d(logTag, "Initializing window and transition manager");
            // Both possible seeds have totalBestMapProbability below 0.9, so TransitionFilter
            // refuses map changes until three newer estimates have pushed the seed out of its
            // window.
            transitionFilter.filter(lastEntity);
            window.filter(lastEntity);
        }
        forceBroadcast = true;
    }

    /**
     * With NULL as the reference (map id 0), the distance test applies only to outdoor estimates.
     * On indoor maps the next publish then needs movement or a forced broadcast.
     */
    @Override
    public void clearLastResult() {
        lastResult = LocationEntity.NULL;
    }

    public static class LocatorInitializationException extends RuntimeException {
        public LocatorInitializationException() {
            super();
        }

        public LocatorInitializationException(Throwable t) {
            super(t);
        }
    }

    /**
     * disposed is set under lock, so a map load in onScanResults after this point is skipped. The
     * motion detector's accelerometer listener is unregistered and its handler's looper is quit.
     */
    @Override
    public void dispose() {
        estimator.dispose();
        synchronized (lock) {
            disposed = true;
        }
        super.dispose();
        if (stepDetector != null) {
            MotionDetector detector = stepDetector;
            detector.sensorManager.unregisterListener(detector.accelerometerListener);
            if (detector.handler != null) {
                detector.handler.getLooper().quit();
                detector.handler = null;
            }
        }
        if (transitionFilter != null) {
            transitionFilter.dispose();
        }
    }
}
