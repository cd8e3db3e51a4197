package com.weltazo.sdk.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.annotation.Keep;

import com.weltazo.sdk.Weltazo;

import java.util.List;

/**
 * Weltazo location providers utilities.
 *
 */
@Keep
public final class WFLocationUtils {
    private WFLocationUtils() {
        throw new UnsupportedOperationException("Can't be instantiated");
    }

    /**
     * Checks support and enablement of BLE in the Android OS
     *
     * @param context Application context
     *
     * @return True if BLE enabled on the device.
     */
    public static boolean isBleAvailable(Context context) {
        // Needs API 18 or newer. The short circuit keeps checkBleAvailability from running on
        // older versions. Only the hardware feature is checked, not whether Bluetooth is switched
        // on.
        boolean bleAvailable = Build.VERSION.SDK_INT > 17 && checkBleAvailability(context);
        return bleAvailable;
    }

    /**
     * Checks support of BLE in the Android device
     *
     * @param context Application context
     *
     * @return True if BLE could be turned on on the device.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static boolean checkBleAvailability(Context context) {
        PackageManager pkgMgr = context.getPackageManager();
        return pkgMgr.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Check GPS related location availability on the device.
     *
     * @param context The context
     * @return True if GPS provider is enabled, limited by SDK, and all runtime permissions are granted
     */
    public static boolean isGPSLocationEnabled(Context context) {
        // All three must hold: the SDK setting allows locating, the GPS provider is enabled, and
        // no locating permission is missing.
        boolean allowedLocation = Weltazo.getSettings().getAllowLocation();
        boolean gpsLocationEnabled =
                ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);
        List<String> disabledPermissions = WFPermissionsUtils.checkLocatingPermissions(context);
        // A null list counts as no missing permissions.
        gpsLocationEnabled = allowedLocation && gpsLocationEnabled &&
                (disabledPermissions == null || disabledPermissions.size() == 0);
        return gpsLocationEnabled;
    }

    /**
     * Check Wi-Fi Signal related location availability on the device.
     *
     * @param context The context
     * @return True if Wi-fi is enabled, limited by SDK, and all runtime permissions are granted
     */
    public static boolean isWifiLocationEnabled(Context context) {
        boolean allowedLocation = Weltazo.getSettings().getAllowLocation();
        // Only whether the Wi-Fi radio is on. No location provider is checked here.
        boolean wifiLocationEnabled =
                ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
        List<String> disabledPermissions = WFPermissionsUtils.checkLocatingPermissions(context);
        wifiLocationEnabled = allowedLocation && wifiLocationEnabled &&
                (disabledPermissions == null || disabledPermissions.size() == 0);
        return wifiLocationEnabled;
    }
}
