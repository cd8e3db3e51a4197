package com.weltazo.sdk;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.MapsInitializer;

/**
 * Static helpers only; not instantiable.
 */
final class ServiceInitializer {

    private static final String logTag = ServiceInitializer.class.getSimpleName();

    private ServiceInitializer() {
        // NOOP
    }

    /**
     * Initialize the Weltazo location services.
     *
     * @param context can be either application- or activity context.
     * @param options are the SDK options.
     * @return 0 if the services were initialized successfully, otherwise the
     * Google Play services status code.
     */
    public static int initialize(final Context context, final SdkOptions options) {

        // Providers are released first, even if the status check below fails.
        ServiceProvider.release();

        final Context applicationContext = context.getApplicationContext();

        // 1. check the device status
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(applicationContext);
        // On failure, Maps, file storage and providers are left uninitialized and the non-zero
        // code is returned.
        if (status != ConnectionResult.SUCCESS) {
            Log.d(logTag, "failed to initialize Google Play services: " + status);
            return status;
        }

        // 2. safe init Google Maps SDK
        MapsInitializer.initialize(applicationContext);

        // 3. prepare the library
        com.weltazo.wflibrary.support.FileStorage.init(applicationContext);

        // 4. init application providers
        ServiceProvider.initialize(applicationContext, options);

        // Always ConnectionResult.SUCCESS here, which is 0, matching the contract of Weltazo.init.
        return status;
    }

    public static void release() {
        ServiceProvider.release();
    }

}
