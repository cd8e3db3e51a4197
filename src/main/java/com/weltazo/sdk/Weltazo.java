package com.weltazo.sdk;

import android.content.Context;
import android.location.Location;
import android.support.annotation.CallSuper;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.weltazo.wflibrary.content.VenueEntity;
import com.weltazo.wflibrary.database.Database;
import com.weltazo.wflibrary.map.MapScaleConfig;
import com.weltazo.wflibrary.pathfinder.RawPathCalculator;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The SDK interface.
 */
@Keep
public final class Weltazo {

    /**
     * Log tag for dump output.
     */
    private static final String TAG = Weltazo.class.getSimpleName();

    /**
     * Guards stateManager and its initState and activeState fields.
     */
    final Object stateMutex = new Object();
    StateManager stateManager;

    private final AtomicBoolean isSdkInitialized = new AtomicBoolean(false);

    /**
     * Package-private so the init task can set it when a venue has been initialized.
     */
    final AtomicBoolean isVenueInitialized = new AtomicBoolean(false);

    private final Context context;

    private final WeltazoApi api;

    private final Settings settings;

    /**
     * Must be set through with() before any other static method; init reads it without
     * checkInstance.
     */
    static Weltazo sInstance = null;

    /**
     * Keeps the application context so the singleton never holds an activity.
     */
    private Weltazo(final Context context) {
        this.context = context.getApplicationContext();
        this.api = new ApiDelegate(new WeltazoApiImpl(this.context));
        this.settings = new Settings(this.context);
    }

    /**
     * Get the instance for SDK initialization.
     *
     * @param context is used for acquiring resources like ApplicationContext,
     *                SharedPreferences etc.
     * @return the Weltazo instance to use with the given context.
     */
    public static Weltazo with(final Context context) {
        // Only the first call creates the instance; contexts passed later are ignored.
        if (sInstance == null) {
            synchronized (Weltazo.class) {
                if (sInstance == null) {
                    sInstance = new Weltazo(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Initialize the SDK. Call after {@link #with(Context)} and before using
     * the API.
     *
     * @param options is used for enabling or disabling SDK options.
     * @return 0 if location services initialized correctly or the SDK was
     * already initialized; in case of error method returns a Play Service
     * specific error code, one of the {@code ConnectionResult.*} codes.
     * @see com.google.android.gms.common.ConnectionResult
     */
    public static int init(final SdkOptions options) {
        // A StateManager is created only once. On a later call its options are kept and the new
        // ones are neither stored nor persisted.
        if (!sInstance.isSdkInitialized.get()) {
            synchronized (sInstance.stateMutex) {
                if (sInstance.stateManager == null) {
                    sInstance.stateManager = new StateManager(sInstance.context, options);
                }
            }
            // Runs outside the lock. The flag is set only on 0, so a failed call can be retried.
            final int result = ServiceInitializer.initialize(sInstance.context, options);
            sInstance.isSdkInitialized.set(result == 0);
            return result;
        }
        return 0;
    }

    /**
     * Clears every persisted key, so checkInitialization cannot restore state after a release.
     */
    public static void release() {
        checkInstance();
        ServiceInitializer.release();
        synchronized (sInstance.stateMutex) {
            if (sInstance.stateManager != null) {
                final StateManager stateManager = sInstance.stateManager;
                Log.d(StateManager.logTag, "reset");
                stateManager.prefs.edit().clear().apply();
                sInstance.stateManager = null;
            }
            sInstance.isSdkInitialized.set(false);
            sInstance.isVenueInitialized.set(false);
        }
    }

    public static boolean isInitialized() {
        checkInstance();
        return sInstance.isSdkInitialized.get();
    }

    public static boolean isVenueInitialized() {
        checkInstance();
        return sInstance.isVenueInitialized.get();
    }

    /**
     * Return the active location.
     *
     * @return the active location selection.
     */
    public static LocationState getActiveState() {
        // May first restore persisted state, or throw if there is none.
        checkInitialization();
        synchronized (sInstance.stateMutex) {
            return sInstance.stateManager.activeState;
        }
    }

    /**
     * Set the active location.
     *
     * The active location can be changed during the use of the application,
     * it's not the same thing as startup location.
     *
     * @param newState is the new active location state. Cannot be {@code null}.
     */
    public static void setActiveState(@NonNull final LocationState newState) {
        // A null state clears the active state. Any LocationState other than an InitLocationState
        // or VenueLocationState causes a ClassCastException.
        checkInitialization();
        synchronized (sInstance.stateMutex) {
            // update the active state
            final VenueLocationState venueState;
            // An init state is copied, so the init and active states stay separate objects, each
            // persisted under its own key.
            if (newState instanceof InitLocationState) {
                venueState = new VenueLocationState(newState);
            } else {
                venueState = (VenueLocationState) newState;
            }
            final LocationState oldState = sInstance.stateManager.activeState;
            // The browse result is cleared and the map scale reloaded only when there is no
            // previous state or the venue ID differs.
            if (venueState != null
                    && (oldState == null || oldState.getVenueId() != venueState.getVenueId())) {
                // the venue changed
                ServiceProvider.getBrowseLocationProvider().clearLastResult();
                final VenueEntity venue = Database.getVenue(venueState.getVenueId());
                MapScaleConfig.getInstance().loadConfig(sInstance.context, venue);
            }
            final StateManager stateManager = sInstance.stateManager;
            // Unregister the old object first so it stops writing to "state:active".
            if (stateManager.activeState != null) {
                stateManager.activeState.unregister();
            }
            stateManager.activeState = venueState;
            if (venueState != null) {
                venueState.register(stateManager);
            }
        }
    }

    /**
     * Return the location the SDK was initialized for.
     *
     * @return the location used in SDK initialization.
     */
    public static LocationState getInitState() {
        checkInitialization();
        synchronized (sInstance.stateMutex) {
            return sInstance.stateManager.initState;
        }
    }

    /**
     * Return a flag indicating whether the active state is in the venue of the
     * init state and the init state is not overridden.
     *
     * @return a flag indicating whether the init state and active state are the same.
     */
    public static boolean isLocalActive() {
        checkInitialization();
        synchronized (sInstance.stateMutex) {
            // Both the init and active states must be non-null. Nested calls re-enter the same
            // monitor.
            final InitLocationState initState = (InitLocationState) getInitState();
            return !initState.isInitOverridden() && initState.getVenueId() == getActiveState().getVenueId();
        }
    }

    /**
     * Return the SDK API implementation.
     * The API implementation supports executing pre-defined asynchronous calls.
     *
     * @return the SDK API implementation.
     */
    public static WeltazoApi getApi() {
        checkInstance();
        checkInitialization();

        return sInstance.api;
    }

    /**
     * Return the SDK settings.
     *
     * @return the SDK settings.
     */
    public static Settings getSettings() {
        // Settings need only with(), not init.
        checkInstance();

        return sInstance.settings;
    }

    /**
     * Throws if the SDK is neither initialized nor restorable.
     */
    public static void dump() {
        Log.d(TAG, "Initialized:      " + isVenueInitialized());
        Log.d(TAG, "Initial location: " + getInitState());
        Log.d(TAG, "Active location:  " + getActiveState());
    }

    /**
     * Throws when with() has not been called yet.
     */
    private static void checkInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Weltazo should be initialized first by call Weltazo.with(Context).");
        }
    }

    /*pkg*/ static void checkInitialization() {
        // If the SDK is not initialized, restores only when "state:init", "state:active" and
        // "options" are all present; otherwise throws. Restored states are not registered, so
        // their setters persist nothing.
        if (!isInitialized()) {
            synchronized (sInstance.stateMutex) {
                final StateManager newState = new StateManager(sInstance.context);
                // restore the persisted state
                Log.d(StateManager.logTag, "restoring:");
                final Gson gson = new Gson();
                boolean restored = false;
                final String initJson = newState.prefs.getString("state:init", null);
                if (initJson != null) {
                    newState.initState = gson.fromJson(initJson, InitLocationState.class);
                    Log.d(StateManager.logTag, "init -> " + initJson);
                    final String activeJson = newState.prefs.getString("state:active", null);
                    if (activeJson != null) {
                        // Read as InitLocationState, which the VenueLocationState field accepts.
                        newState.activeState = gson.fromJson(activeJson, InitLocationState.class);
                        Log.d(StateManager.logTag, "active -> " + activeJson);
                        final String optionsJson = newState.prefs.getString("options", null);
                        if (optionsJson != null) {
                            newState.options = gson.fromJson(optionsJson, SdkOptions.class);
                            Log.d(StateManager.logTag, "options -> " + newState.options);
                            restored = true;
                        }
                    }
                }
                if (restored) {
                    // Assigned before init() so init keeps this manager instead of creating one
                    // that rewrites "options".
                    sInstance.stateManager = newState;

                    // The result is ignored; on failure isSdkInitialized stays false and the next
                    // check restores again.
                    init(newState.options);

                    Database.initialize(sInstance.context);

                    final LocationState initState = sInstance.stateManager.initState;
                    final LocationState activeState = sInstance.stateManager.activeState;

                    ServiceProvider.selectLocatorProvider(sInstance.context,
                            (InitLocationState) initState, false);

                    final VenueEntity venue = Database.getVenue(activeState.getVenueId());
                    MapScaleConfig.getInstance().loadConfig(sInstance.context, venue);

                    // Pathfinding is preloaded only when the active venue is the init venue.
                    if (initState.getVenueId() == activeState.getVenueId()) {
                        // pre-loads pathfinding calculator
                        RawPathCalculator.initializePathFinding();
                    }

                    sInstance.isVenueInitialized.set(true);
                } else {
                    throw new IllegalStateException("Weltazo SDK is not initialized. Call Weltazo.init(Context) first.");
                }
            }
        }
    }

    /**
     * Forwards every call; only init is wrapped so its result becomes the init and active state.
     */
    final class ApiDelegate implements WeltazoApi {

        private final WeltazoApi delegate;

        private ApiDelegate(final WeltazoApi api) {
            this.delegate = api;
        }

        @Override
        @NonNull
        public final ApiTask<UpdateBundle> checkUpdates() {
            return delegate.checkUpdates();
        }

        @Override
        @NonNull
        public final ApiTask<LocationState> init(@Nullable final Location location,
                                                 final long venueId,
                                                 @Nullable final SdkInitListener listener) {
            return new InitStateTask(this, delegate.init(location, venueId, listener));
        }

        @Override
        @NonNull
        public final ApiTask<LocationState> initVenue(final long venueId, final VenueLoadingMode mode, @Nullable final SdkInitListener listener) {
            return delegate.initVenue(venueId, mode, listener);
        }

        @Override
        @NonNull
        public final ApiTask<Void> fetchBuildings(final long venueId) {
            return delegate.fetchBuildings(venueId);
        }

        @Override
        public final void release() {
            delegate.release();
        }

        /**
         * asyncCall runs this task's call() on the API's thread, so an override of call() here
         * affects asynchronous calls too.
         */
        class TaskDelegate<Result> implements ApiTask<Result> {

            private final ApiTask<Result> task;

            TaskDelegate(final ApiTask<Result> task) {
                this.task = task;
            }

            @Override
            @NonNull
            public AsyncApiTask<Result> asyncCall() {
                return ((WeltazoApiImpl) delegate).new AsyncCall<>(this);
            }

            /**
             * Subclasses must call super.call() to run the wrapped task.
             */
            @Override
            @CallSuper
            public Result call() throws WeltazoApiException {
                return task.call();
            }

        }

        /**
         * Task returned by ApiDelegate.init.
         */
        static final class InitStateTask extends Weltazo.ApiDelegate.TaskDelegate {

            private final Weltazo.ApiDelegate outer;

            InitStateTask(final Weltazo.ApiDelegate apiDelegate, final WeltazoApi.ApiTask task) {
                apiDelegate.super(task);
                this.outer = apiDelegate;
            }

            @Override
            public final Object call() throws WeltazoApi.WeltazoApiException {
                return applyInitState();
            }

            // stores the initialized location as init state and makes it the active state
            private LocationState applyInitState() throws WeltazoApi.WeltazoApiException {
                // If the wrapped init throws, the exception propagates and no state changes.
                final InitLocationState state = (InitLocationState) super.call();
                // A null result clears the venue flag.
                Weltazo.sInstance.isVenueInitialized.set(state != null);
                synchronized (Weltazo.sInstance.stateMutex) {
                    final StateManager stateManager = Weltazo.sInstance.stateManager;
                    // Unregistered first so the previous init object stops writing "state:init".
                    if (stateManager.initState != null) {
                        stateManager.initState.unregister();
                    }
                    stateManager.initState = state;
                    if (state != null) {
                        state.register(stateManager);
                    }
                }
                // Called outside the block; setActiveState takes the mutex itself. A null state clears the
                // active state.
                Weltazo.setActiveState(state);
                return state;
            }

        }
    }

}
