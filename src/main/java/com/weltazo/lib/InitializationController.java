package com.weltazo.lib;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.CallSuper;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.weltazo.lib.AppResources.ResourceStrings;
import com.weltazo.sdk.SdkInitListener;
import com.weltazo.sdk.SdkOptions;
import com.weltazo.sdk.ServerConfig;
import com.weltazo.sdk.UpdateBundle;
import com.weltazo.sdk.Weltazo;
import com.weltazo.sdk.WeltazoApi;
import com.weltazo.sdk.utils.WFLocationUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Weltazo SDK must be initialized in a thread other than the application's main thread.
 * This class can be used as a convenience to perform this initialization.
 */
@Keep
public class InitializationController implements Runnable {

    private static final String TAG = InitializationController.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Hardware bits that checkHardwareEnabled ORs together and initialize tests with a mask. For
     * example, GPS on, Wi-Fi on and BLE present but off gives 0b0111 = 7.
     */
    private static final int HARDWARE_NONE          = 0b0000;
    private static final int HARDWARE_GPS_ENABLED   = 0b0001;
    private static final int HARDWARE_WIFI_ENABLED  = 0b0010;
    private static final int HARDWARE_BLE_AVAILABLE = 0b0100;
    private static final int HARDWARE_BLE_ENABLED   = 0b1000;


    public interface InitializationListener {
        /**
         * This method will be called when initialization has completed.
         */
        void onInitialized();

        /**
         * This method will be called if an error occurs during initialization.
         *
         * @param errorCode The error code reported by the Weltazo SDK.
         */
        void onInitializationFailed(int errorCode);

        /**
         * This method will be called periodically with an updated progress state. The progress
         * is reset to 0 when the initialization is cancelled.
         *
         * @param progressState One of the progress states defined in {@link com.weltazo.sdk.SdkInitListener.ProgressState}.
         *                      States will be sequential, however not all states will always be returned.
         * @param statusMessage A string resource describing the current state.
         * @param progressPercent The estimated progress in percent.
         */
        void onInitializationProgress(SdkInitListener.ProgressState progressState, @StringRes int statusMessage, int progressPercent);
    }

    /**
     * Bound to the main looper. It receives SDK callbacks on any thread and delivers them to the
     * listener on the main thread.
     */
    private final ListenerHandler listenerHandler = new ListenerHandler();
    private final Context context;

    private boolean ignoreMissedHardware = false;
    private boolean initializing = false;

    /**
     * Created lazily by execute and nulled by releaseExecutor. While it is non-null, initialize()
     * returns 0 without starting a new run.
     */
    private ExecutorService executor = null;
    private final Object executorLock = new Object();

    private Location location;
    /**
     * -1 means no particular venue was requested.
     */
    private long requestedVenueId;


    /**
     * Used to initialize the Weltazo SDK. After checking to ensure all required hardware is enabled,
     * it will first initialize the Weltazo SDK. After this is done, Weltazo will check for any pending
     * application updates. If an update is required or recommended,
     * {@link WFUpdateBroadcastReceiver#send(Context, UpdateBundle)} will be called. Afterwards the
     * venue data is loaded and {@link InitializationListener#onInitialized()} is called when the venue
     * has been initialized.
     *
     * @param context The application context.
     */
    public InitializationController(Context context) {
        // Only the application context is kept, so a shorter-lived context passed in is not
        // retained by the background work.
        this.context = context.getApplicationContext();
    }

    /**
     * Checks if both Weltazo SDK and the current venue have been fully initialized.
     * This is equivalent to {@link Weltazo#isInitialized()} && {@link Weltazo#isVenueInitialized()}.
     *
     * @return true if Weltazo SDK and the current venue are initialized. false otherwise.
     */
    public static boolean isFullyInitialized() {
        return Weltazo.isInitialized() && Weltazo.isVenueInitialized();
    }

    /**
     * @return true if this object is initializing. false otherwise.
     */
    public boolean isInitializing() {
        return initializing;
    }

    /**
     * @return The application context derived from the context provided to the constructor of this object.
     */
    public Context getContext() {
        return context;
    }

    /**
     * If true then if GPS is off the controller will not return an error
     * @return if the gps should be ignored
     */
    public boolean ignoreGpsDisabled() {
        // Follows the SDK setting. When location is allowed, a disabled GPS never fails
        // initialization and checkHardwareEnabled reports GPS as enabled.
        return Weltazo.getSettings().getAllowLocation();
    }

    /**
     * @see #setIgnoreMissedHardware(boolean)
     *
     * @return Whether errors resulting from the system not having use of at least one radio
     * to be used for scanning are ignored.
     */
    public boolean ignoreMissedHardware() {
        return ignoreMissedHardware;
    }

    /**
     * When this is true, a lack of access to one or all radios used for scanning will be ignored.
     * When this is false, {@link InitializationController#initialize()} returns an error code
     * if Wi-Fi is disabled or if Bluetooth LE is available but disabled.
     *
     * @param ignore Whether errors resulting from the system not having use of at least one radio
     * to be used for scanning are ignored. Default value is false.
     */
    public void setIgnoreMissedHardware(boolean ignore) {
        ignoreMissedHardware = ignore;
    }

    /**
     * Returns the server configuration.
     * This method returns ServerConfig.PROD by default, ServerConfig.LOCAL when the system property
     * ServerConfig.SERVER_PROPERTY names a server.
     *
     * @return The current server configuration.
     */
    protected ServerConfig getServerConfig() {
        return System.getProperty(ServerConfig.SERVER_PROPERTY) != null ? ServerConfig.LOCAL : ServerConfig.PROD;
    }

    /**
     * Sets the callback for events in this initialization class.
     *
     * @param listener The callback for events in this initialization class.
     */
    public void setListener(@Nullable InitializationListener listener) {
        listenerHandler.listener = listener;
    }

    /**
     * Cancels the initialization controlled by this object and releases any resources
     * the Weltazo SDK has allocated.
     */
    @CallSuper
    public void reset() {
        // The worker is stopped before the SDK releases its resources.
        cancel();
        Weltazo.release();
    }

    /**
     * Cancels the Weltazo SDK initialization thread the InitializationController currently controls
     * and resets the reported progress.
     */
    @CallSuper
    public void cancel() {
        // shutdownNow interrupts the worker, so a run blocked in wait() after an update broadcast
        // returns. Progress is reset so the next run counts from 0.
        releaseExecutor();
        listenerHandler.progress = 0;
    }

    /**
     * @see #initialize(Location, String, SdkOptions.ScanProviderType)
     * @see #initialize(Location, long, String, SdkOptions.ScanProviderType)
     * @return 0 if an initialization thread already exists, otherwise the result of calling
     * {@link #initialize(Location, long, String, SdkOptions.ScanProviderType)}.
     */
    public int initialize() {
        synchronized (executorLock) {
            // An existing executor means a run is queued or under way, so this counts as success.
            if (executor != null) return 0;
        }
        // -1 and the nulls select no specific venue and the live hardware providers.
        return initialize(null, -1, null, null);
    }

    /**
     * @see #initialize(Location, long, String, SdkOptions.ScanProviderType)
     * @return The result of calling {@link #initialize(Location, long, String, SdkOptions.ScanProviderType)}.
     */
    @CallSuper
    public int initialize(@Nullable Location location, @Nullable String assetFileName, @Nullable SdkOptions.ScanProviderType providerType) {
        return initialize(location, -1, assetFileName, providerType);
    }

    /**
     * Checks the hardware, initializes the Weltazo SDK if needed and starts loading the venue
     * on a background thread.
     *
     * @param location      A location to initialize the controller with.
     * @param venueId       Request the controller to initialize a specific venue, or -1.
     * @param assetFileName The path of a scan log in the apps assets. When this value is not null,
     *                      the assets location provider and the given scan provider are used.
     * @param scanProvider  The scan provider used together with assetFileName.
     * @return 0 on success, otherwise an error code.
     */
    @CallSuper
    protected int initialize(@Nullable Location location, long venueId, @Nullable String assetFileName, @Nullable SdkOptions.ScanProviderType scanProvider) {
        Log.d(TAG, "entering initialize");

        // Every early error return below clears this again, so isInitializing() is false after a
        // failed check.
        initializing = true;

        // Hardware checks and SDK options apply only before the first SDK init. Once the SDK is
        // initialized, only venue loading is queued.
        if (!Weltazo.isInitialized()) {
            SdkOptions sdkOptions = new SdkOptions();

            // This is the default location provider. It is replaced by the assets provider when a
            // scan log is given.
            sdkOptions.setLocationProviderType(SdkOptions.LocationProviderType.DUMB_PROVIDER);
            int hardwareCheckResult = checkHardwareEnabled(context);
            boolean gpsEnabled = ((hardwareCheckResult & HARDWARE_GPS_ENABLED) == HARDWARE_GPS_ENABLED);
            // -5: GPS is off and the SDK setting does not allow ignoring it.
            if (!ignoreGpsDisabled() && !gpsEnabled) {
                initializing = false;
                return -5;
            }
            boolean wifiEnabled = ((hardwareCheckResult & HARDWARE_WIFI_ENABLED) == HARDWARE_WIFI_ENABLED);
            boolean bleAvailable = ((hardwareCheckResult & HARDWARE_BLE_AVAILABLE) == HARDWARE_BLE_AVAILABLE);
            boolean bleEnabled = ((hardwareCheckResult & HARDWARE_BLE_ENABLED) == HARDWARE_BLE_ENABLED);

            // The order matters. -8 (Wi-Fi off, BLE present but off) is tested before -6 (Wi-Fi
            // off), which would otherwise catch it. -7 means Wi-Fi is on but BLE is present and
            // off.
            if (!ignoreMissedHardware()) {
                if (!wifiEnabled && !bleEnabled && bleAvailable) {
                    initializing = false;
                    return -8;
                } else if (!wifiEnabled) {
                    initializing = false;
                    return -6;
                } else if (!bleEnabled && bleAvailable) {
                    initializing = false;
                    return -7;
                }
            }

            // When missed hardware is not ignored, Wi-Fi must be enabled to get here. BLE_PROVIDER
            // and DUMB_PROVIDER are therefore only chosen when ignoreMissedHardware() is true.
            if (bleEnabled && wifiEnabled) {
                sdkOptions.setScanProviderType(SdkOptions.ScanProviderType.BLE_WIFI_PROVIDER);
            } else if (bleEnabled) {
                sdkOptions.setScanProviderType(SdkOptions.ScanProviderType.BLE_PROVIDER);
            } else if (wifiEnabled) {
                sdkOptions.setScanProviderType(SdkOptions.ScanProviderType.WIFI_PROVIDER);
            } else {
                sdkOptions.setScanProviderType(SdkOptions.ScanProviderType.DUMB_PROVIDER);
            }
            // A scan log asset overrides both providers chosen above. scanProvider is used exactly
            // as passed, even if null.
            if (assetFileName != null) {
                sdkOptions.setLocationProviderType(SdkOptions.LocationProviderType.ASSETS_PROVIDER); // override defaults
                sdkOptions.setScanProviderType(scanProvider);
                sdkOptions.setScanLogAssetPath(assetFileName);
            }

            sdkOptions.setServerConfig(getServerConfig());

            // A non-zero SDK result is returned unchanged as the error code.
            int initCode = Weltazo.init(sdkOptions);
            if (initCode != 0) {
                initializing = false;
                return initCode;
            }
        }

        // Handed to run(), which reads these fields on the worker thread.
        this.location = location;
        this.requestedVenueId = venueId;
        // 0 only means the work was queued. The outcome arrives through the listener.
        execute(this);

        Log.d(TAG, "exiting initialize");

        return 0;
    }


    /**
     * Not to be used. For internal purposes only.
     * This method will be called on a background thread.
     */
    @WorkerThread
    @Override
    public synchronized void run() {
        // run() is synchronized because wait() below needs this object's monitor.
        Log.d(TAG, "entering run");

        // If a venue is already loaded, only completion is reported.
        if (!Weltazo.isVenueInitialized()) {
            try {
                WeltazoApi weltazoApi = Weltazo.getApi();

                UpdateBundle updateBundle = weltazoApi.checkUpdates().call();
                // A null update bundle ends the run without any listener callback.
                if (updateBundle == null) {
                    cancel();
                    initializing = false;
                    return;
                }

                // For REQUIRED or RECOMMENDED, the update is broadcast and the worker blocks on
                // this object until notified. An interrupt ends the run at once. Any other flag
                // falls through to venue loading.
                switch(updateBundle.getUpdateFlag()) {
                    case REQUIRED:
                    case RECOMMENDED:
                        WFUpdateBroadcastReceiver.send(context, updateBundle);
                        try {
                            wait();
                        } catch (InterruptedException x) {
                            initializing = false;
                            return;
                        }
                }

                // listenerHandler receives the SDK progress callbacks. onPostInitialize runs on
                // the worker before the completion message is posted, so subclass work finishes
                // before onInitialized is delivered.
                if (Weltazo.getApi().init(location, requestedVenueId, listenerHandler).call() != null) {
                    onPostInitialize();
                    // 3 is the completion code handled in handleMessage.
                    listenerHandler.sendEmptyMessage(3);
                }
            } catch (WeltazoApi.WeltazoApiException x) {
                // The error is posted to the main thread before the executor is released.
                listenerHandler.onError(x.getErrorCode());

                cancel();
            }
        } else {
            listenerHandler.sendEmptyMessage(3);
        }

        // Reached after success, after a null init result and after an API error.
        initializing = false;
    }

    /**
     * Called when all API calls necessary for Weltazo to be utilized have been completed.
     * This will allow subclasses to perform additional operations on the complete dataset.
     */
    @WorkerThread
    public void onPostInitialize() {

    }

    /**
     * BluetoothManager requires JELLY_BEAN_MR2.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private int checkHardwareEnabled(Context context) {
        int result = HARDWARE_NONE;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // When location is allowed, the GPS bit is set without querying LocationManager.
        if (ignoreGpsDisabled() || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            result |= HARDWARE_GPS_ENABLED;
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int wifiState = wifiManager.getWifiState();
        // ENABLING counts as enabled, so a radio that is still turning on passes the check.
        if (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING) {
            result |= HARDWARE_WIFI_ENABLED;
        }
        // AVAILABLE only marks BLE support. ENABLED also needs an adapter that is on or turning
        // on. A null adapter leaves just the AVAILABLE bit.
        if (WFLocationUtils.isBleAvailable(context)) {
            result |= HARDWARE_BLE_AVAILABLE;

            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                int bleState = bluetoothAdapter.getState();
                if (bleState == BluetoothAdapter.STATE_ON || bleState == BluetoothAdapter.STATE_TURNING_ON) {
                    result |= HARDWARE_BLE_ENABLED;
                }
            }
        }
        return result;
    }

    /**
     * One single-thread executor is reused, so repeated calls run one after another on the same
     * thread.
     */
    private void execute(@NonNull Runnable command) {
        synchronized (executorLock) {
            if (executor == null) executor = Executors.newSingleThreadExecutor();
            executor.execute(command);
        }
    }

    private void releaseExecutor() {
        synchronized (executorLock) {
            if (executor != null) {
                // Interrupts the running task and drops queued ones. Clearing the field lets the
                // next execute create a fresh executor.
                executor.shutdownNow();
                executor = null;
            }
        }
    }

    // Forwards initialization progress, errors and completion to our listener on the main thread.
    private final static class ListenerHandler extends Handler implements SdkInitListener
    {
        /**
         * Checked at delivery on the main thread. While it is null, messages are dropped.
         */
        InitializationListener listener;
        /**
         * Cumulative percent. If every counted state arrives once, it reaches 5×12 + 2×15 = 90,
         * and LOAD_COMPLETE sets 100. CONNECTING and unknown states do not advance it.
         */
        int progress = 0;

        private ListenerHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (listener == null) return;

            // Message codes: 1 is progress with a ProgressState in obj, 2 is an error with the
            // code in arg1, 3 is initialized.
            switch(msg.what) {
                case 1: {
                    @StringRes int statusMessage;
                    ProgressState progressState = (ProgressState) msg.obj;

                    switch(progressState) {
                        case CHECKING_CONNECTION:
                            statusMessage = ResourceStrings.wf_loading_message_check;
                            progress += 12;
                            break;
                        case CONNECTING:
                            statusMessage = ResourceStrings.wf_loading_message_connecting;
                            break;
                        case LOADING_VENUES:
                            statusMessage = ResourceStrings.wf_loading_message_venues;
                            progress += 12;
                            break;
                        case LOADING_BUILDINGS:
                            statusMessage = ResourceStrings.wf_loading_message_buildings;
                            progress += 12;
                            break;
                        case LOADING_MAPS:
                            statusMessage = ResourceStrings.wf_loading_message_maps;
                            progress += 12;
                            break;
                        case LOADING_CELLS:
                            statusMessage = ResourceStrings.wf_loading_message_paths;
                            progress += 15;
                            break;
                        case LOADING_CONTENT:
                            statusMessage = ResourceStrings.wf_loading_message_content;
                            progress += 15;
                            break;
                        case LOADING_MENUS:
                            statusMessage = ResourceStrings.wf_loading_message_menus;
                            progress += 12;
                            break;
                        case LOAD_COMPLETE:
                            statusMessage = ResourceStrings.wf_loading_message_complete;
                            progress = 100;
                            break;
                        default:
                            statusMessage = ResourceStrings.wf_loading_message_loading;
                            break;
                    }

                    listener.onInitializationProgress(progressState, statusMessage, progress);
                    break;
                }
                case 2:
                    listener.onInitializationFailed(msg.arg1);
                    break;
                case 3:
                    listener.onInitialized();
                    break;
            }
        }

        @Override
        public final void onProgressUpdated(ProgressState state) {
            // May be called on any thread. Posting moves delivery to the main looper.
            sendMessage(obtainMessage(1, state));
        }

        @Override
        public final void onError(int errorCode) {
            sendMessage(obtainMessage(2, errorCode, 0));
        }
    }
}
