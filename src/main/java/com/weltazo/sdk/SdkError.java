/*
 * Integer status codes the SDK reports. Zero means success, the errors are negative, and
 * ERROR_NETWORK is the one positive code.
 */
package com.weltazo.sdk;

import android.support.annotation.Keep;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Keep
public final class SdkError {

    @Keep
    public static final int SUCCESS = 0;
    @Keep
    public static final int ERROR_UNKNOWN = -1;
    @Keep
    public static final int ERROR_PERMISSION = -2;
    @Keep
    public static final int ERROR_SCAN = -3;
    @Keep
    public static final int ERROR_UPDATE_NEEDED = -4;
    @Keep
    public static final int ERROR_GPS_SERVICES_DISABLED = -5;
    @Keep
    public static final int ERROR_WIFI_DISABLED = -6;
    @Keep
    public static final int ERROR_BLE_DISABLED = -7;
    @Keep
    public static final int ERROR_WIFI_BLE_DISABLED = -8;
    @Keep
    public static final int ERROR_NO_LOCATION = -9;
    @Keep
    public static final int ERROR_PLAY_SERVICES_MISSED = -10;
    @Keep
    public static final int ERROR_NETWORK = 7;

    private SdkError() {
        // prevents instantiation
    }

    /**
     * With SOURCE retention the annotation is dropped at compile time, so it only marks int
     * parameters for tools and nothing checks the value at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Keep
    public @interface WFSdkError {
    }
}
