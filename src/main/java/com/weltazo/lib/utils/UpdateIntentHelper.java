/*
 * Builds the intents the UI launches to update the app or open a settings screen.
 * buildUpdateIntent prefers a market: URI and falls back to a web Play Store link when no
 * installed app can handle it. buildSettingsIntent maps a hardware error code to the matching
 * system settings screen.
 */
package com.weltazo.lib.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.weltazo.sdk.SdkError;
import com.weltazo.sdk.UpdateBundle;

public final class UpdateIntentHelper {

    public static Intent buildUpdateIntent(Context context, UpdateBundle updateBundle) {
        Intent intentUpdate;

        String packageName = context.getPackageName();
        String updateUrl = updateBundle.getUpdateUrl();

        boolean marketUrl;

        if (updateUrl == null) {
            marketUrl = false;
            updateUrl = "details?id=" + packageName;
        } else {
            marketUrl = updateUrl.startsWith("http://") || updateUrl.startsWith("https://");
        }

        try {
            Uri uri = Uri.parse(marketUrl ? updateUrl : "market://" + updateUrl);
            intentUpdate = new Intent(Intent.ACTION_VIEW, uri);
            intentUpdate.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Throwing here sends an unresolvable market URI into the same catch branch as a real
            // ActivityNotFoundException. The fallback intent is not checked for a handler.
            if (intentUpdate.resolveActivity(context.getPackageManager()) == null) {
                throw new ActivityNotFoundException();
            }
        } catch (ActivityNotFoundException e) {
            Uri uri = Uri.parse(marketUrl ? updateUrl : "http://play.google.com/store/apps/" + updateUrl);
            intentUpdate = new Intent(Intent.ACTION_VIEW, uri);
            intentUpdate.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        return intentUpdate;
    }

    /**
     * ERROR_WIFI_BLE_DISABLED and any unlisted code open the general settings screen. The result
     * is never null.
     */
    public static Intent buildSettingsIntent(int errorStatus) {
        Intent intent = null;
        switch (errorStatus) {
            case SdkError.ERROR_GPS_SERVICES_DISABLED:
                intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                break;
            case SdkError.ERROR_BLE_DISABLED:
                intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                break;
            case SdkError.ERROR_WIFI_DISABLED:
                intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                break;
            default:
                intent = new Intent(Settings.ACTION_SETTINGS);
                break;
        }
        return intent;
    }
}
