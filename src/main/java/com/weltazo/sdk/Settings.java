/*
 * Reads and writes user settings in the default shared preferences under fixed keys, and for
 * logging also reconfigures the live location provider through ServiceProvider. ServiceProvider
 * writes "weltazo:logging" and reads "weltazo:user_enabled_logging", so the logging methods here
 * depend on its setup.
 */
package com.weltazo.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.Log;

import com.weltazo.wflibrary.directions.Path;
import com.weltazo.wflibrary.scan.BleRssiProvider;
import com.weltazo.wflibrary.scan.BleScanLogger;
import com.weltazo.wflibrary.scan.WifiScanLogger;
import com.weltazo.wflibrary.scan.WifiScanner;

import java.util.ArrayList;
import java.util.List;

/**
 * A utility for configuring settings for debugging or updating user settings.
 */
@Keep
public class Settings {
    public static final float UNITS_MILES = 3.28F;
    public static final float UNITS_KILOMETERS = 1.0F;
    private static final long MILLISECONDS_IN_SECOND = 1000L;

    private static final String TAG = ServiceProvider.class.getSimpleName();

    private final SharedPreferences settings;

    Settings(Context context) {
        settings = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getAllowLocation() {
        return settings.getBoolean("weltazo:permit_locating", true);
    }

    /**
     * Toggles whether locating is permitted.
     * @param allow true if locating should be permitted, false otherwise.
     */
    public void setAllowLocation(boolean allow) {
        settings.edit().putBoolean("weltazo:permit_locating", allow).apply();
    }

    public boolean hasExcludedPortals() {
        String exclusions = settings.getString("excluded_portal_types", null);
        return !TextUtils.isEmpty(exclusions);
    }

    /**
     * Stores the portal type values as a comma-terminated list. Turning it off stores an empty
     * string, so hasExcludedPortals then returns false.
     */
    public void setExcludedPortals(boolean on) {
        String excludedTypes = "";
        List<Path.PortalType> portals = new ArrayList<>();
        if(on) {
            portals.add(Path.PortalType.STAIRS);
            portals.add(Path.PortalType.ESCALATOR);
        }

        for (Path.PortalType type: portals) {
            Log.d(TAG, "adding excluded portal type: " + type.portalType);
            excludedTypes += type.portalType + ",";
        }
        settings.edit().putString("excluded_portal_types", excludedTypes).apply();
    }

    public int[] getExcludedPortalTypes() {
        String excludedTypes = settings.getString("excluded_portal_types", null);
        int[] excludedTypesArray = new int[0];
        if(!TextUtils.isEmpty(excludedTypes)) {
            // split drops the trailing empty entry, so a stored list of two values ending in a
            // comma yields two elements. Any non-numeric entry makes parseInt throw.
            String[] split = excludedTypes.split(",");
            excludedTypesArray = new int[split.length];
            for (int i = 0; i < split.length; i++) {
                Log.d(TAG, "getting excluded portal type: " + split[i]);
                excludedTypesArray[i] = Integer.parseInt(split[i]);
            }
        }

        return excludedTypesArray;
    }

    /**
     * Whether metric units are selected.
     * @return true if metric units are selected, false otherwise.
     */
    public boolean isMetricUnits() {
        return settings.getBoolean("units", false);
    }

    /**
     * Toggles whether metric units are selected.
     * @param metric true to select metric units, false otherwise.
     */
    public void setMetricUnits(boolean metric) {
        settings.edit().putBoolean("units", metric).apply();
    }

    public int getMapView() {
        return settings.getInt("weltazo:map_view", 1);
    }

    public void setMapView(int newMapType) {
        settings.edit().putInt("weltazo:map_view", newMapType).apply();
    }

    public long getScanTime() {
        // Defaults to one second when nothing has been stored.
        return settings.getLong("scan_period", MILLISECONDS_IN_SECOND);
    }

    public void setScanTime(long milliseconds) {
        settings.edit().putLong("scan_period", milliseconds).apply();
    }

    /**
     * Requires an existing location provider, since it is called first. On, it switches a live
     * Wi-Fi or BLE scanner to its logging type; off, it reverts, and BLE wins if both match. With
     * no match the locator stays null, which yields a NullLocationProvider.
     */
    public void setLoggingEnabled(Context context, boolean on) {
        ServiceProvider.getLocationProvider().setLoggingEnabled(on);

        InitLocationState.Locator locator = null;
        if(on) {
            if (ServiceProvider.getWifiScanProvider() instanceof WifiScanner) {
                locator = new InitLocationState.Locator(SdkOptions.LocationProviderType.WIFI_LOGGING_PROVIDER);
            } else if (ServiceProvider.getBleScanProvider() instanceof BleRssiProvider) {
                locator = new InitLocationState.Locator(SdkOptions.LocationProviderType.BLE_LOGGING_PROVIDER);
            }
        } else {
            if (ServiceProvider.getWifiScanProvider() instanceof WifiScanLogger) {
                locator = new InitLocationState.Locator(SdkOptions.LocationProviderType.WIFI_PROVIDER);
            }
            if (ServiceProvider.getBleScanProvider() instanceof BleScanLogger) {
                locator = new InitLocationState.Locator(SdkOptions.LocationProviderType.BLE_PROVIDER);
            }
        }

        // Weltazo.getInitState() must return an InitLocationState.
        InitLocationState state = (InitLocationState) Weltazo.getInitState();
        // Trace is always requested, so a plain BLE locator is upgraded back to logging if the
        // user logging preference is still on.
        state.setTraceEnabled(true);
        ServiceProvider.initializeLocationProvider(context.getApplicationContext(), state, locator);
    }

    public boolean isLoggingEnabled() {
        return settings.getBoolean("weltazo:logging", false);
    }

    public void setUserLoggingEnabled(Context context, boolean on) {
        // The preference is written before reconfiguring, so turning it off stops ServiceProvider
        // from re-upgrading to a logging type.
        settings.edit().putBoolean("weltazo:user_enabled_logging", on).apply();
        setLoggingEnabled(context, on);
    }

    public boolean isUserLoggingEnabled() {
        return settings.getBoolean("weltazo:user_enabled_logging", false);
    }
}
