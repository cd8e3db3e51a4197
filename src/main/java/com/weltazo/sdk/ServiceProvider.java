/*
 * Holds one process-wide set of SDK services: the active location provider, the Wi-Fi and BLE scan
 * providers, an outdoor GPS provider, the REST client and analytics. They live in a static
 * instance that also serves as the lock for setup. selectLocatorProvider walks the candidate
 * locators of an init state, optionally fetches server data, and passes the first usable one to
 * initializeLocationProvider. That method picks a provider type, stores it in the options, then
 * calls initialize to rebuild the scan providers for that type before swapping location providers.
 * Each swap moves registered consumers from the old source to the new one, so listeners survive
 * reconfiguration. release and dispose tear it all down.
 */
package com.weltazo.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.Log;

import com.weltazo.android.locate.GatedDoubleTapProvider;
import com.weltazo.android.locate.LocationProvider;
import com.weltazo.android.locate.NullLocationProvider;
import com.weltazo.android.locate.ServerLocationProvider;
import com.weltazo.android.locate.WifiLocator;
import com.weltazo.sdk.internal.api.ApiClient;
import com.weltazo.sdk.internal.api.ServerSync;
import com.weltazo.sdk.location.OutdoorLocationProvider;
import com.weltazo.sdk.utils.WFLocationUtils;
import com.weltazo.wflibrary.analytics.AnalyticsManager;
import com.weltazo.wflibrary.scan.BleRssiProvider;
import com.weltazo.wflibrary.scan.BleScanLogger;
import com.weltazo.wflibrary.scan.EmptyScanProvider;
import com.weltazo.wflibrary.scan.PlaybackScanProvider;
import com.weltazo.wflibrary.scan.ScanIntervalPolicy;
import com.weltazo.wflibrary.scan.ScanListener;
import com.weltazo.wflibrary.scan.WifiScanLogger;
import com.weltazo.wflibrary.scan.WifiScanner;
import com.weltazo.wflibrary.support.ConsumerPublisher;
import com.weltazo.wflibrary.support.Disposable;
import com.weltazo.wflibrary.support.EventConsumer;

@Keep
public final class ServiceProvider implements Disposable {
    private static final String TAG = ServiceProvider.class.getSimpleName();
    /**
     * Gates the debug log lines in this class.
     */
    private static final boolean D = FeatureFlags.enabled;
    /**
     * Created eagerly and never replaced; initializeLocationProvider and initialize synchronize on
     * it, so setup calls never interleave.
     */
    private static final ServiceProvider INSTANCE = new ServiceProvider();

    private ApiClient restModule;

    private SdkOptions options;

    // Providers for scanning and location
    private OutdoorLocationProvider outdoorLocationProvider;
    /**
     * The provider currently in use; replaced on each initializeLocationProvider call, null before
     * the first call and after dispose.
     */
    private LocationProvider locationProvider;
    /**
     * Swapped only through setBLEScanProvider, so its consumers carry over when the policy
     * changes.
     */
    private ScanIntervalPolicy bleScanProvider;
    /**
     * Swapped only through setScanProvider; may hold an EmptyScanProvider when the chosen type
     * needs no Wi-Fi scans.
     */
    private ScanIntervalPolicy wifiScanProvider;
    /**
     * Separate from locationProvider and never swapped or disposed here, so it survives
     * reconfiguration.
     */
    private final LocationProvider browseLocationProvider = new GatedDoubleTapProvider();

    private AnalyticsManager analytics;

    private ServiceProvider() {}

    /**
     * Every public getter except getBrowseLocationProvider goes through here, so each one fails
     * the initialization check before returning a field.
     */
    private static ServiceProvider getInstance() {
        Weltazo.checkInitialization();
        return INSTANCE;
    }

    /**
     * Precondition: INSTANCE.options must already be set by an earlier initialize call, because
     * the type is written to it before initialize runs below. Without params the provider is
     * self-reporting; with params but no locator it is a NullLocationProvider; otherwise the
     * locator type decides.
     */
    public static void initializeLocationProvider(final Context context, InitLocationState params, InitLocationState.Locator locator) {
        synchronized (INSTANCE) {
            LocationProvider newLocationProvider;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Configure analytics.
            initAnalytics(context);

            // Determine whether the incoming setup params specify to enable tracing.
            boolean wantsTraceEnabled = false;
            if (params != null) {
                wantsTraceEnabled = params.isTraceEnabled();
            }

            // Without an init state, fall back to self-reporting.
            if (params == null) {
                newLocationProvider = new GatedDoubleTapProvider();
                // Logging is also forced off further down for this branch, because params is null.
                INSTANCE.options.setLocationProviderType(SdkOptions.LocationProviderType.SELF_REPORTING_PROVIDER);
            } else if (locator == null) {
                INSTANCE.options.setLocationProviderType(SdkOptions.LocationProviderType.DUMB_PROVIDER);
                newLocationProvider = new NullLocationProvider();
            } else {
                // Keep the configured provider type while scans are played back from assets.
                if (!(getWifiScanProvider() instanceof PlaybackScanProvider)
                        && !(getBleScanProvider() instanceof PlaybackScanProvider)) {
                    INSTANCE.options.setLocationProviderType(locator.type);
                }

                switch (locator.type) {
                    case BLE_LOGGING_PROVIDER:
                    case BLE_PROVIDER:
                        // Upgrades a plain BLE type to its logging variant only when the caller
                        // asked for tracing and the user preference is on. For example, with trace
                        // true and the preference true, a BLE_PROVIDER locator is stored as
                        // BLE_LOGGING_PROVIDER.
                        if (wantsTraceEnabled && prefs.getBoolean("weltazo:user_enabled_logging", false)
                                && !(getBleScanProvider() instanceof PlaybackScanProvider)) {
                            INSTANCE.options.setLocationProviderType(SdkOptions.LocationProviderType.BLE_LOGGING_PROVIDER);
                        }
                        newLocationProvider = WifiLocator.create(context, params, locator);
                        break;
                    case CISCO_PROVIDER:
                        newLocationProvider =
                                new ServerLocationProvider(context, params, locator);
                        break;
                    case SELF_REPORTING_PROVIDER:
                        newLocationProvider = new GatedDoubleTapProvider();
                        break;
                    default:
                        // The default branch covers the Wi-Fi types and any other type not listed.
                        // A Wi-Fi locator is built only for a positive venue id; otherwise the
                        // code falls back to self-reporting.
                        if (params.getVenueId() > 0) {
                            if (wantsTraceEnabled && prefs.getBoolean("weltazo:user_enabled_logging", false)
                                    && !(getWifiScanProvider() instanceof PlaybackScanProvider)
                                    && !(getBleScanProvider() instanceof PlaybackScanProvider)) {
                                INSTANCE.options.setLocationProviderType(SdkOptions.LocationProviderType.WIFI_LOGGING_PROVIDER);
                            }
                            newLocationProvider = WifiLocator.create(context, params, locator);
                        } else {
                            newLocationProvider = new GatedDoubleTapProvider();
                        }
                        break;
                }
            }

            if (params != null) {
                // The trace setting is persisted only for a provider that locates from live scans,
                // not for self-reporting, null or playback setups.
                if (!(newLocationProvider instanceof GatedDoubleTapProvider)
                        && !(newLocationProvider instanceof NullLocationProvider)
                        && !(INSTANCE.wifiScanProvider instanceof PlaybackScanProvider)
                        && !(getBleScanProvider() instanceof PlaybackScanProvider)) {
                    prefs.edit().putBoolean("weltazo:logging", wantsTraceEnabled).apply();
                    Log.d(TAG, "Save trace setting: " + wantsTraceEnabled);
                }
            } else {
                prefs.edit().putBoolean("weltazo:logging", false).apply();
            }

            // Rebuilds the scan providers for the type chosen above. setScanProvider and
            // setBLEScanProvider move the old providers' listeners, which can include the old
            // location provider, onto the new ones.
            initialize(context, INSTANCE.options);
            if (D) Log.d(TAG, "- set location provider: " + newLocationProvider);
            LocationProvider oldLocationProvider = INSTANCE.locationProvider;
            if (oldLocationProvider != null) {
                // Unregister scan listeners.
                if (oldLocationProvider instanceof ScanListener) {
                    // After initialize, the old provider may now be registered on the new scan
                    // providers, so it is unregistered from those before it is disposed.
                    if (INSTANCE.wifiScanProvider != null) {
                        INSTANCE.wifiScanProvider.unregister((ScanListener) INSTANCE.locationProvider);
                    }

                    if (INSTANCE.bleScanProvider != null) {
                        INSTANCE.bleScanProvider.unregister((ScanListener) INSTANCE.locationProvider);
                    }
                }

                // Moves the old provider's consumers to the new one before disposal, so
                // subscribers keep receiving location events.
                transferConsumers(oldLocationProvider, newLocationProvider);
                oldLocationProvider.dispose();

                // Reached only when a previous provider existed, so the first setup does not
                // trigger an upload.
                INSTANCE.analytics.upload();
            }

            INSTANCE.locationProvider = newLocationProvider;

            // Analytics should always be allowed to hear about location events.
            INSTANCE.locationProvider.register(INSTANCE.analytics);

            // Scan providers that are EmptyScanProvider are skipped, so a provider only listens to
            // radios that actually scan.
            if (newLocationProvider instanceof ScanListener) {
                if (!(INSTANCE.wifiScanProvider instanceof EmptyScanProvider)
                        && INSTANCE.wifiScanProvider != null) {
                    INSTANCE.wifiScanProvider.register((ScanListener) newLocationProvider);
                }

                if (!(INSTANCE.bleScanProvider instanceof EmptyScanProvider)
                        && INSTANCE.bleScanProvider != null) {
                    INSTANCE.bleScanProvider.register((ScanListener) INSTANCE.locationProvider);
                }
            }
        }
    }

    /**
     * Stops at the first locator that yields a provider, because each later pass sees a non-null
     * provider and breaks. If a provider already exists on entry, the loop ends at once and no
     * fallback runs. Example: a BLE locator with Bluetooth off is skipped, then a Wi-Fi locator
     * with Wi-Fi on is installed.
     */
    public static void selectLocatorProvider(Context context, InitLocationState initLocationState, boolean downloadDataFromServer) {
        // With Wi-Fi location disabled, no locator is tried and control goes straight to the
        // fallback.
        if (WFLocationUtils.isWifiLocationEnabled(context)) {
            for (InitLocationState.Locator locator : initLocationState.getLocators()) {
                if (getLocationProvider() == null) {
                    try {
                        if (deviceSupportsLocator(context, locator)) {
                            if(FeatureFlags.enabled){
                                Log.d(TAG, "Trying locator: " + locator.type.name());
                            }

                            // Server data is fetched before initializing, so the locator built
                            // next can use it; types not listed fetch nothing.
                            if(downloadDataFromServer){
                                switch (locator.type) {
                                    case BLE_LOGGING_PROVIDER:
                                    case BLE_PROVIDER:
                                        ServerSync.fetchLocalizationData(initLocationState, "ble");
                                        break;
                                    case CISCO_PROVIDER:
                                        ServerSync.initServerLocator(locator);
                                        break;
                                    case WIFI_LOGGING_PROVIDER:
                                    case WIFI_PROVIDER:
                                        ServerSync.fetchLocalizationData(initLocationState, "wifi");
                                        break;
                                }
                            }

                            ServiceProvider.initializeLocationProvider(context, initLocationState, locator);
                        }
                    } catch (WifiLocator.LocatorInitializationException | retrofit.RetrofitError e) {
                        Log.e(TAG, "Locator " + locator.type.name() + " failed!", e);
                        continue;
                    }
                } else {
                    break;
                }
            }
        }

        // Fallback when no locator succeeded. A positive venue id passes null params, so the
        // provider is self-reporting and logging is stored off; otherwise the locator is null,
        // giving a NullLocationProvider with DUMB_PROVIDER.
        if (getLocationProvider() == null){
            if (initLocationState.getVenueId() > 0) {
                // Single venue mode.
                if(FeatureFlags.enabled){Log.d(TAG, "should be setting Self-Reporting");}
                ServiceProvider.initializeLocationProvider(context, null, null);
            } else {
                if(FeatureFlags.enabled){Log.d(TAG, "should be setting DumbLocationProvider");}
                ServiceProvider.initializeLocationProvider(context, initLocationState, null);
            }
        }
    }

    /**
     * Any type not listed leaves the result false, so such locators are never tried by
     * selectLocatorProvider.
     */
    @SuppressLint("NewApi")
    private static boolean deviceSupportsLocator(Context context, InitLocationState.Locator locator) {
        // A locator is usable only when its radio is on or turning on.
        boolean locatorIsSupported = false;
        switch (locator.type) {
            case CISCO_PROVIDER:
            case WIFI_PROVIDER:
            case WIFI_LOGGING_PROVIDER:
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                int wifiState = wifiManager.getWifiState();
                locatorIsSupported = wifiState == WifiManager.WIFI_STATE_ENABLING
                        || wifiState == WifiManager.WIFI_STATE_ENABLED;
                break;
            case BLE_PROVIDER:
            case BLE_LOGGING_PROVIDER:
                if (WFLocationUtils.isBleAvailable(context)) {
                    BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter adapter = bluetoothManager.getAdapter();
                    // A null adapter counts as unsupported; Bluetooth that is turning on counts as
                    // supported, just as Wi-Fi that is enabling does.
                    locatorIsSupported = adapter != null && (
                            adapter.getState() == BluetoothAdapter.STATE_ON
                            || adapter.getState() == BluetoothAdapter.STATE_TURNING_ON);
                } else {
                    locatorIsSupported = false;
                }
        }
        return locatorIsSupported;
    }

    private static void initAnalytics(Context context) {
        // Created once and reused across provider swaps until release clears it.
        if (INSTANCE.analytics == null) {
            INSTANCE.analytics = new AnalyticsManager(context);
        }
    }

    public static OutdoorLocationProvider getOutdoorLocationProvider() {
        return getInstance().outdoorLocationProvider;
    }

    public static LocationProvider getLocationProvider() {
        return getInstance().locationProvider;
    }

    public static ScanIntervalPolicy getWifiScanProvider() {
        return getInstance().wifiScanProvider;
    }

    public static ScanIntervalPolicy getBleScanProvider() {
        return getInstance().bleScanProvider;
    }

    public static SdkOptions getOptions() {
        return getInstance().options;
    }

    public static ApiClient getRest() {
        return getInstance().restModule;
    }

    public static AnalyticsManager getAnalyticsManager() {
        return getInstance().analytics;
    }

    /**
     * Builds the outdoor provider on the first call where GPS is enabled, then a new REST client
     * on every call. Scan providers are chosen from the location provider type, or from the scan
     * provider type when the location type is DUMB_PROVIDER.
     */
    static void initialize(Context applicationContext, SdkOptions options) {
        synchronized (INSTANCE) {
            if (INSTANCE.outdoorLocationProvider == null) {
                if (WFLocationUtils.isGPSLocationEnabled(applicationContext)) {
                    INSTANCE.outdoorLocationProvider = new OutdoorLocationProvider(applicationContext);
                }
            }

            INSTANCE.options = options;
            INSTANCE.restModule = new ApiClient(applicationContext, options.getServerConfig());

            if (options.getLocationProviderType() != SdkOptions.LocationProviderType.DUMB_PROVIDER) {
                SdkOptions.LocationProviderType providerType = options.getLocationProviderType();
                String logAssetPath = options.getScanLogAssetPath();
                switch (providerType) {
                    case BLE_LOGGING_PROVIDER:
                        // Asset playback for BLE keeps an empty live BLE scanner, so recorded and
                        // live scans are not mixed.
                        if (!WFLocationUtils.isBleAvailable(applicationContext)
                                || options.getScanProviderType() == SdkOptions.ScanProviderType.BLE_ASSETS_PROVIDER) {
                            setBLEScanProvider(new EmptyScanProvider());
                        } else {
                            setBLEScanProvider(new BleScanLogger(applicationContext));
                        }

                        setScanProvider(new EmptyScanProvider());
                        break;
                    case BLE_PROVIDER:
                        if (!WFLocationUtils.isBleAvailable(applicationContext)
                                || options.getScanProviderType() == SdkOptions.ScanProviderType.BLE_ASSETS_PROVIDER) {
                            setBLEScanProvider(new EmptyScanProvider());
                        } else {
                            setBLEScanProvider(new BleRssiProvider(applicationContext));
                        }

                        setScanProvider(new EmptyScanProvider());
                        break;
                    case WIFI_LOGGING_PROVIDER:
                        // With Wi-Fi asset playback selected, the current Wi-Fi scan provider is
                        // left in place instead of being replaced.
                        if (options.getScanProviderType() != SdkOptions.ScanProviderType.WIFI_ASSETS_PROVIDER) {
                            setScanProvider(new WifiScanLogger(applicationContext));
                        }
                        setBLEScanProvider(new EmptyScanProvider());

                        break;
                    case WIFI_PROVIDER:
                        if(options.getScanProviderType() != SdkOptions.ScanProviderType.WIFI_ASSETS_PROVIDER) {
                            setScanProvider(new WifiScanner(applicationContext));
                        }
                        setBLEScanProvider(new EmptyScanProvider());
                        break;
                    case ASSETS_PROVIDER:
                        // An empty asset path sets up Wi-Fi playback and leaves BLE unchanged; a
                        // non-empty path sets up BLE playback from that path and leaves Wi-Fi
                        // unchanged.
                        if (TextUtils.isEmpty(logAssetPath)) {
                            setScanProvider(new PlaybackScanProvider(applicationContext,  "WIFI"));
                            break;
                        } else {
                            setBLEScanProvider(new PlaybackScanProvider(applicationContext,  logAssetPath, "BLE"));
                            break;
                        }
                    default:
                        setScanProvider(new EmptyScanProvider());
                        setBLEScanProvider(new EmptyScanProvider());
                        break;
                }
            } else {
                // In this branch the scan provider type alone decides; BLE types fall back to
                // EmptyScanProvider when BLE is unavailable.
                SdkOptions.ScanProviderType scanProviderType = options.getScanProviderType();
                String logAssetPath = options.getScanLogAssetPath();
                switch (scanProviderType) {
                    case WIFI_PROVIDER:
                        setScanProvider(new WifiScanner(applicationContext));
                        setBLEScanProvider(new EmptyScanProvider());
                        break;
                    case BLE_PROVIDER:
                        if (WFLocationUtils.isBleAvailable(applicationContext)) {
                            setBLEScanProvider(new BleRssiProvider(applicationContext));
                        } else {
                            setBLEScanProvider(new EmptyScanProvider());
                        }

                        setScanProvider(new EmptyScanProvider());
                        break;
                    case BLE_WIFI_PROVIDER:
                        if (WFLocationUtils.isBleAvailable(applicationContext)) {
                            setBLEScanProvider(new BleRssiProvider(applicationContext));
                        } else {
                            setBLEScanProvider(new EmptyScanProvider());
                        }

                        setScanProvider(new WifiScanner(applicationContext));
                        break;
                    case WIFI_LOGGING_PROVIDER:
                        setScanProvider(new WifiScanLogger(applicationContext));
                        setBLEScanProvider(new EmptyScanProvider());
                        break;
                    case BLE_LOGGING_PROVIDER:
                        if (WFLocationUtils.isBleAvailable(applicationContext)) {
                            setBLEScanProvider(new BleScanLogger(applicationContext));
                        } else {
                            setBLEScanProvider(new EmptyScanProvider());
                        }

                        setScanProvider(new EmptyScanProvider());
                        break;
                    case WIFI_ASSETS_PROVIDER:
                        if (TextUtils.isEmpty(logAssetPath)) {
                            setScanProvider(new PlaybackScanProvider(applicationContext,  "WIFI"));
                        } else {
                            setScanProvider(new PlaybackScanProvider(applicationContext,  logAssetPath, "WIFI"));
                        }
                        setBLEScanProvider(new EmptyScanProvider());
                        break;
                    case BLE_ASSETS_PROVIDER:
                        if (TextUtils.isEmpty(logAssetPath)) {
                            setBLEScanProvider(new PlaybackScanProvider(applicationContext,  "BLE"));
                        } else {
                            setBLEScanProvider(new PlaybackScanProvider(applicationContext,  logAssetPath, "BLE"));
                        }
                        setScanProvider(new EmptyScanProvider());
                        break;
                    default:
                        setScanProvider(new EmptyScanProvider());
                        setBLEScanProvider(new EmptyScanProvider());
                        break;
                }
            }
        }
    }

    /**
     * dispose() below also disposes and clears the scan, outdoor and location providers; analytics
     * is released only here.
     */
    static void release() {
        if (INSTANCE.bleScanProvider != null) {
            INSTANCE.bleScanProvider.dispose();
        }

        if (INSTANCE.wifiScanProvider != null) {
            INSTANCE.wifiScanProvider.dispose();
        }

        if (INSTANCE.analytics != null) {
            INSTANCE.analytics.release();
            INSTANCE.analytics = null;
        }

        INSTANCE.dispose();
    }

    /**
     * Unlike setScanProvider, an outgoing PlaybackScanProvider is not disposed here, only emptied
     * of its consumers.
     */
    private static void setBLEScanProvider(ScanIntervalPolicy newBleScanProvider) {
        if (D) Log.d(TAG, "- set BLE scan provider: " + newBleScanProvider);
        ScanIntervalPolicy oldScanIntervalPolicy = INSTANCE.bleScanProvider;
        transferConsumers(INSTANCE.bleScanProvider, newBleScanProvider);
        INSTANCE.bleScanProvider = newBleScanProvider;
        if (oldScanIntervalPolicy != null && !(oldScanIntervalPolicy instanceof PlaybackScanProvider )) {
            oldScanIntervalPolicy.dispose();
        }
    }

    private static void setScanProvider(ScanIntervalPolicy newScanProvider) {
        if (D) Log.d(TAG, "- set scan provider: " + newScanProvider);
        ScanIntervalPolicy oldScanIntervalPolicy = INSTANCE.wifiScanProvider;
        transferConsumers(INSTANCE.wifiScanProvider, newScanProvider);
        INSTANCE.wifiScanProvider = newScanProvider;
        if (oldScanIntervalPolicy != null) {
            oldScanIntervalPolicy.dispose();
        }
    }

    /**
     * Does nothing when there is no old source; otherwise newSource must be non-null. Registering
     * on the new source before clearing the old one means consumers are never left unattached.
     */
    private static <T, C extends EventConsumer<T>> void transferConsumers(ConsumerPublisher<T, C> oldSource, ConsumerPublisher<T, C> newSource) {
        if (oldSource != null) {
            newSource.registerAll(oldSource.getConsumers());
            oldSource.unregisterAll();
        }
    }

    /**
     * Reads INSTANCE directly, so it skips the initialization check that the other getters make.
     */
    public static LocationProvider getBrowseLocationProvider() {
        return INSTANCE.browseLocationProvider;
    }

    @Override
    public final void dispose() {
        if (D) Log.d(TAG, "disposed");

        if (outdoorLocationProvider != null) {
            outdoorLocationProvider.dispose();
            outdoorLocationProvider = null;
        }

        if (wifiScanProvider != null) {
            wifiScanProvider.dispose();
            wifiScanProvider = null;
        }

        if (bleScanProvider != null) {
            bleScanProvider.dispose();
            bleScanProvider = null;
        }

        if (locationProvider != null) {
            locationProvider.dispose();
            locationProvider = null;
        }
    }

    private static void saveLoggingPreference(
            InitLocationState params, SharedPreferences prefs, LocationProvider newLocationProvider) {
        if (params != null) {
            if (!isLiveProvider(newLocationProvider)) {
                prefs.edit().putBoolean("weltazo:logging", params.isTraceEnabled()).apply();
            }
        } else {
            prefs.edit().putBoolean("weltazo:logging", false).apply();
        }
    }

    /**
     * Returns true for self-reporting and null providers and for Wi-Fi playback, which
     * saveLoggingPreference uses to decide whether to store the trace flag.
     */
    private static boolean isLiveProvider(LocationProvider newLocationProvider) {
        return newLocationProvider instanceof GatedDoubleTapProvider
                || newLocationProvider instanceof NullLocationProvider
                || INSTANCE.wifiScanProvider instanceof PlaybackScanProvider;
    }
}
