/*
 * Each public method only builds a task object; the work happens when call() or
 * asyncCall().execute() runs it. BaseTask.call wraps performCall so that every Exception leaves as
 * a WeltazoApiException. AsyncCall runs that call on the lazily created executor and hands the
 * result or error code to CallbackDispatcher, which posts it to the main looper. The two init
 * tasks report their progress states, in a fixed order, on whichever thread runs them. The
 * executor field is the only shared mutable state, and it is guarded by this object's lock.
 */
package com.weltazo.sdk;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.weltazo.sdk.SdkInitListener.ProgressState;
import com.weltazo.sdk.internal.api.ServerSync;
import com.weltazo.wflibrary.database.Database;
import com.weltazo.wflibrary.pathfinder.RawPathCalculator;
import com.weltazo.wflibrary.scan.DeviceRssi;
import com.weltazo.wflibrary.scan.ScanIntervalPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK API: every task runs on the calling thread through call(), or on one background thread
 * through asyncCall(), whose listener is called on the main thread.
 */
final class WeltazoApiImpl implements WeltazoApi {

    /**
     * Package-visible so that the static task classes can read it through their outer reference.
     */
    final Context context;

    /**
     * One dispatcher serves every AsyncCall made by this API instance.
     */
    private final CallbackDispatcher dispatcher = new CallbackDispatcher();

    /**
     * Created on first use by getExecutor and set back to null by release; both methods are
     * synchronized on this object.
     */
    private ExecutorService executor;

    WeltazoApiImpl(final Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public ApiTask<LocationState> init(@Nullable final Location location, final long venueId, @Nullable final SdkInitListener listener) {
        // Nothing runs here; venue detection starts only when the returned task is called or
        // executed.
        return new InitTask(location, venueId, listener);
    }

    @NonNull
    @Override
    public ApiTask<LocationState> initVenue(final long venueId, final VenueLoadingMode loadingMode, @Nullable final SdkInitListener listener) {
        return new InitVenueTask(venueId, loadingMode, listener);
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public ApiTask<Void> fetchBuildings(final long venueId) {
        // FetchBuildingsTask extends the raw BaseTask, hence the unchecked conversion to
        // ApiTask<Void>.
        return new FetchBuildingsTask(this, venueId);
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public ApiTask<UpdateBundle> checkUpdates() {
        // Also a raw task; the unchecked conversion is what gives callers the UpdateBundle type.
        return new CheckUpdatesTask(this);
    }

    @Override
    public synchronized void release() {
        if (executor != null) {
            // Queued calls are dropped without running, so their listeners are never called; a
            // running call is sent an interrupt.
            executor.shutdownNow();
            // Clearing the field lets a later execute get a new executor, because submitting to a
            // shut-down one throws RejectedExecutionException.
            executor = null;
        }
    }

    /**
     * With a single thread, async tasks run one at a time in the order they were submitted.
     */
    private synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    /**
     * Every listener parameter in this class may be null, and this check is where that is handled.
     */
    private static void progress(@Nullable final SdkInitListener listener, final ProgressState state) {
        if (listener != null) {
            listener.onProgressUpdated(state);
        }
    }

    /**
     * Fetches the venue's buildings and maps, and for INTERACTIVE also its cells, content and menus.
     */
    private static void syncVenue(final long venueId, final VenueLoadingMode mode, @Nullable final SdkInitListener listener) {
        // Each state is reported before its fetch, so the listener learns which stage is about to
        // run.
        progress(listener, ProgressState.LOADING_BUILDINGS);
        ServerSync.fetchBuildings(venueId);
        progress(listener, ProgressState.LOADING_MAPS);
        ServerSync.fetchMaps(venueId);
        // Any other mode stops after maps, so its listener sees only two loading states.
        if (mode == VenueLoadingMode.INTERACTIVE) {
            progress(listener, ProgressState.LOADING_CELLS);
            ServerSync.fetchCells(venueId);
            progress(listener, ProgressState.LOADING_CONTENT);
            ServerSync.fetchContent(venueId);
            progress(listener, ProgressState.LOADING_MENUS);
            ServerSync.fetchMenus(venueId);
        }
    }

    /**
     * call() turns any failure other than a WeltazoApiException into one (code 7 for a Retrofit
     * error, -1 otherwise).
     */
    abstract class BaseTask<R> implements ApiTask<R> {

        /**
         * May throw any exception; call() does the wrapping.
         */
        protected abstract R performCall();

        @Override
        public R call() throws WeltazoApiException {
            try {
                return performCall();
            } catch (WeltazoApiException e) {
                // Rethrown as is, so its error code is not replaced by a second wrapping.
                throw e;
            } catch (Exception e) {
                // Only Exceptions are caught here; an Error passes through unwrapped.
                throw new WeltazoApiException(e);
            }
        }

        @NonNull
        @Override
        public AsyncApiTask<R> asyncCall() {
            // Each asyncCall makes a new AsyncCall around this same task, so one task can run more
            // than once.
            return new AsyncCall<>(this);
        }
    }

    /**
     * Runs its task on the API's background thread; a cancelled task reports nothing.
     */
    final class AsyncCall<R> implements AsyncApiTask<R>, Runnable {

        private final ApiTask<R> task;
        /**
         * Volatile because cancel runs on one thread while run reads the flag on the executor
         * thread.
         */
        private volatile boolean cancelled;
        /**
         * Set in execute before the call is submitted, and submitting to an executor makes that
         * write visible to run.
         */
        private ApiListener<R> listener;

        AsyncCall(final ApiTask<R> task) {
            this.task = task;
        }

        @Override
        public void cancel() {
            // This only suppresses the callback: the task still runs to its end, and a callback
            // already posted to the main looper is still delivered.
            cancelled = true;
        }

        @Override
        public AsyncApiTask<R> execute(@Nullable final ApiListener<R> listener) {
            this.listener = listener;
            // Calling execute again submits the call again and replaces the listener.
            getExecutor().execute(this);
            return this;
        }

        @Override
        public void run() {
            try {
                // Runs on the executor thread; a BaseTask only lets WeltazoApiException out, so
                // Errors are the only thing that escapes this catch.
                final R result = task.call();
                if (!cancelled) {
                    dispatcher.onResult(listener, result);
                }
            } catch (WeltazoApiException e) {
                if (!cancelled) {
                    // Only the numeric code reaches the listener; the exception and its cause stay
                    // here.
                    dispatcher.onError(listener, e.getErrorCode());
                }
            }
        }
    }

    /**
     * Detects the venue (by location and scans when there are some), syncs it, picks its locator
     * and loads the routing graph.
     */
    final class InitTask extends BaseTask<LocationState> {

        private final Location location;
        private final long venueId;
        private final SdkInitListener listener;

        InitTask(final Location location, final long venueId, final SdkInitListener listener) {
            this.location = location;
            this.venueId = venueId;
            this.listener = listener;
        }

        @Override
        protected LocationState performCall() {
            Database.initialize(context);
            // These two states are reported back to back, with no work in between.
            progress(listener, ProgressState.CHECKING_CONNECTION);
            progress(listener, ProgressState.CONNECTING);
            // Wi-Fi and BLE results go into one list; a missing provider or a null last result
            // adds nothing.
            final List<DeviceRssi> scans = new ArrayList<>();
            addScans(scans, ServiceProvider.getWifiScanProvider());
            addScans(scans, ServiceProvider.getBleScanProvider());
            progress(listener, ProgressState.LOADING_VENUES);
            InitLocationState state;
            // Location wins over scans, and scans win over no data: with a null location and three
            // scans, initVenue(context, scans) runs.
            if (location != null) {
                state = ServerSync.initVenueWithLocation(context, scans, location.getLatitude(), location.getLongitude());
            } else if (!scans.isEmpty()) {
                state = ServerSync.initVenue(context, scans);
            } else {
                state = ServerSync.initVenueWithoutLocationData(context);
            }
            // A requested venue overrides detection: asking for venue 42 when 17 was detected
            // replaces the state with one for 42, while INVALID_VENUE_ID keeps the detected one.
            if (venueId != INVALID_VENUE_ID && venueId != state.getVenueId()) {
                state = new InitLocationState(venueId, 0, 0, 0, true);
            }
            // A venue id of 0 or less skips the sync, but locators and path finding are still set
            // up.
            if (state.getVenueId() > 0) {
                syncVenue(state.getVenueId(), VenueLoadingMode.INTERACTIVE, listener);
            }
            ServerSync.fetchServerLocators(context, state);
            ServiceProvider.selectLocatorProvider(context, state, true);
            RawPathCalculator.initializePathFinding();
            progress(listener, ProgressState.LOAD_COMPLETE);
            return state;
        }

        private void addScans(final List<DeviceRssi> scans, final ScanIntervalPolicy provider) {
            // A null provider gives null, which the next check treats the same as having no scans.
            final List<DeviceRssi> last = provider == null ? null : provider.getLastResult();
            if (last != null) {
                scans.addAll(last);
            }
        }
    }

    /**
     * Syncs a venue given by id without detecting one; path finding is only loaded in INTERACTIVE
     * mode.
     */
    final class InitVenueTask extends BaseTask<LocationState> {

        private final long venueId;
        private final VenueLoadingMode mode;
        private final SdkInitListener listener;

        InitVenueTask(final long venueId, final VenueLoadingMode mode, final SdkInitListener listener) {
            this.venueId = venueId;
            this.mode = mode;
            this.listener = listener;
        }

        @Override
        protected LocationState performCall() {
            syncVenue(venueId, mode, listener);
            if (mode == VenueLoadingMode.INTERACTIVE) {
                RawPathCalculator.initializePathFinding();
            }
            progress(listener, ProgressState.LOAD_COMPLETE);
            return new VenueLocationState(venueId);
        }
    }

    /**
     * A static class extending the inner BaseTask, so its constructor must name the enclosing
     * instance itself.
     */
    static final class CheckUpdatesTask extends WeltazoApiImpl.BaseTask {

        private final WeltazoApiImpl outer;

        CheckUpdatesTask(final WeltazoApiImpl apiImpl) {
            // A qualified superclass constructor call: apiImpl becomes the enclosing instance of
            // the BaseTask part.
            apiImpl.super();
            this.outer = apiImpl;
        }

        /**
         * Uses the context held by the enclosing API implementation.
         */
        @Override
        protected final Object performCall() {
            // Through the raw type, callers of checkUpdates receive this result typed as
            // UpdateBundle.
            return ServerSync.initSdk(this.outer.context);
        }

    }

    static final class FetchBuildingsTask extends WeltazoApiImpl.BaseTask {

        private final WeltazoApiImpl outer;

        private final long venueId;

        FetchBuildingsTask(final WeltazoApiImpl apiImpl, final long venueId) {
            apiImpl.super();
            this.outer = apiImpl;
            this.venueId = venueId;
        }

        @Override
        public final Object performCall() {
            // On failure, the exception has a null cause, so its error code is -1.
            if (!ServerSync.fetchBuildings(venueId)) {
                throw new WeltazoApi.WeltazoApiException(null);
            }
            // A null result is what an ApiTask<Void> listener gets on success.
            return null;
        }

    }

    /**
     * Posts results and errors to the main looper; a null listener gets nothing.
     */
    static final class CallbackDispatcher {

        /**
         * Bound to the main looper whichever thread constructs the API, so callbacks always run
         * there.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        void onResult(@Nullable final ApiListener listener, final Object result) {
            if (listener != null) {
                // The listener runs later, on the main thread, after the background run has
                // already returned.
                handler.post(new ResultCallback(this, listener, result));
            }
        }

        void onError(@Nullable final ApiListener listener, final int errorCode) {
            if (listener != null) {
                handler.post(new ErrorCallback(this, listener, errorCode));
            }
        }

        static final class ResultCallback implements Runnable {

            final WeltazoApiImpl.CallbackDispatcher dispatcher;
            final WeltazoApi.ApiListener listener;
            final Object result;

            ResultCallback(final WeltazoApiImpl.CallbackDispatcher dispatcher, final WeltazoApi.ApiListener listener, final Object result)
            {
                super();
                this.dispatcher = dispatcher;
                this.listener = listener;
                this.result = result;
            }

            /**
             * Calls onResult on whichever thread runs this. The listener must be non-null by then.
             */
            @Override
            public final void run()
            {
                listener.onResult(result);
            }
        }

        static final class ErrorCallback implements Runnable {
            final WeltazoApiImpl.CallbackDispatcher dispatcher;
            final WeltazoApi.ApiListener listener;
            final int errorCode;

            ErrorCallback(final WeltazoApiImpl.CallbackDispatcher dispatcher, final WeltazoApi.ApiListener listener, final int errorCode)
            {
                super();
                this.dispatcher = dispatcher;
                this.listener = listener;
                this.errorCode = errorCode;
            }

            /**
             * Delivers the captured code, for example 7 or -1. The listener must be non-null.
             */
            @Override
            public final void run()
            {
                listener.onError(errorCode);
            }
        }
    }
}
