package com.weltazo.sdk.internal.api;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version name for the App-Version header; "" if the package lookup fails.
 */
final class AppVersionUtil {

    private AppVersionUtil() {}

    static String getAppVersion(Context context) {
        try {
            final String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
