package com.weltazo.sdk;

import android.location.Location;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.Callable;

import retrofit.RetrofitError;

/**
 * Asynchronous API for core SDK interaction.
 *
 * NOTE: {@code Weltazo} exposes an instance of this interface through
 * {@code Weltazo.getApi()}.
 */
@Keep
public interface WeltazoApi {

    /**
     * Listener for asynchronous API calls.
     */
    @Keep interface ApiListener<Result> {

        void onResult(Result result);

        /**
         * Receives an error code such as those from WeltazoApiException.getErrorCode.
         */
        void onError(int errorCode);

    }

    /**
     * Asynchronous API task.
     */
    @Keep interface AsyncApiTask<Result> {

        void cancel();

        /**
         * The listener may be null.
         */
        AsyncApiTask<Result> execute(@Nullable ApiListener<Result> listener);

    }

    /**
     * call() runs the work on the calling thread; asyncCall() returns a task to execute with a
     * listener.
     */
    @Keep interface ApiTask<Result> extends Callable<Result> {

        @NonNull AsyncApiTask<Result> asyncCall();

        /**
         * Narrows Callable's checked Exception to the unchecked WeltazoApiException.
         */
        @Override Result call() throws WeltazoApiException;
    }

    /**
     * Same value as the IDs in VenueLocationState.NULL.
     */
    @Keep int INVALID_VENUE_ID = -1;

    @Keep enum VenueLoadingMode {

        /**
         * Mode to load map details only.
         */
        VIEW_ONLY,

        /**
         * Mode for loading all venue data necessary for interactive functions.
         */
        INTERACTIVE

    }

    /**
     * Start SDK initialization.
     *
     * @param location is the device location, may be {@code null}.
     * @param venueId is the identifier for the venue.
     *
     * @param listener is the initialization progress listener.
     * @return API task for asynchronous call.
     */
    @NonNull ApiTask<LocationState> init(final @Nullable Location location, final long venueId, final @Nullable SdkInitListener listener);

    /**
     * Start SDK initialization by venue information.
     *
     * @param venueId     is the identifier for the venue.
     * @param loadingMode is the desired venue data initialization mode
     * @param listener    is the initialization progress listener.
     * @return API task for asynchronous call.
     */
    @NonNull ApiTask<LocationState> initVenue(final long venueId, final VenueLoadingMode loadingMode, final @Nullable SdkInitListener listener);

    /**
     * Fetch and store the building data.
     *
     * @param venueId is the identifier for the venue.
     * @return API task for asynchronous call.
     */
    @NonNull ApiTask<Void> fetchBuildings(final long venueId);

    /**
     * Check the latest available service update information.
     *
     * @return API task for asynchronous call.
     */
    @NonNull ApiTask<UpdateBundle> checkUpdates();

    /**
     * Release the API.
     */
    void release();

    /**
     * Exception indicating errors during calls to the SDK API.
     */
    @Keep class WeltazoApiException extends RuntimeException {

        private final int errorCode;

        /**
         * The cause only sets the code; it is not chained, so getCause() returns null. A null
         * cause gives -1.
         */
        WeltazoApiException(final Exception cause) {
            errorCode = getErrorCode(cause);
        }

        /**
         * Returns 7 for any Retrofit failure except UNEXPECTED, and -1 for null, UNEXPECTED or
         * non-Retrofit causes.
         */
        static int getErrorCode(final Throwable cause) {
            int error = -1;
            if (cause != null && cause instanceof RetrofitError) {
                final RetrofitError exception = (RetrofitError) cause;
                // every Retrofit failure except an unexpected one maps to the same code
                if (exception.getKind() != RetrofitError.Kind.UNEXPECTED) {
                    error = 7;
                }
            }
            return error;
        }

        /**
         * Get the error code.
         *
         * @return the result code.
         */
        public int getErrorCode() {
            return errorCode;
        }

    }

}
