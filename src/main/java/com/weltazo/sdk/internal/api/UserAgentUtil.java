/*
 * Builds the User-Agent string "Android client (<release> / api <level>), <package>/<versionName>
 * (<versionCode>)" from Build values and the app's own package info.
 */
package com.weltazo.sdk.internal.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The User-Agent header, in the format WebViewFragment.buildUserAgent uses.
 */
final class UserAgentUtil {

    private UserAgentUtil() {}

    static String getUserAgent(Context context) {
        final StringBuilder builder = new StringBuilder();
        builder.append("Android client (").append(Build.VERSION.RELEASE)
                .append(" / api ").append(Build.VERSION.SDK_INT).append("), ");
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // StringBuilder writes "null" for a null versionName.
            builder.append(packageInfo.packageName).append("/").append(packageInfo.versionName)
                    .append(" (").append(packageInfo.versionCode).append(")");
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, "test" replaces the package part while the platform
            // prefix stays.
            builder.append("test");
        }
        return builder.toString();
    }
}
