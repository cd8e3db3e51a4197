package com.weltazo.sdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.Keep;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks required runtime permissions.
 *
 */
@Keep
public final class WFPermissionsUtils {
    /**
     * Both are checked, so an app holding only one still reports the other as missing.
     */
    @Keep
    public static final String[] LOCATING_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Storage permission needed for writing logs.
     */
    @Keep
    public static final String[] LOGGING_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private WFPermissionsUtils() {
        throw new UnsupportedOperationException("Can't be instantiated");
    }

    /**
     * Check all locating permissions and return ungranted.
     *
     * @param context The context
     * @return Empty list if all permissions are granted or list of not granted locating permissions
     */
    public static List<String> checkLocatingPermissions(Context context) {
        // Never null. An empty list means all are granted, and the order follows the array.
        List<String> disabledPermissions = new ArrayList<>();
        for (String permission : LOCATING_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                disabledPermissions.add(permission);
            }
        }
        return disabledPermissions;
    }

    /**
     * Check all logging permissions and return ungranted.
     *
     * @param context The context
     * @return Empty list if all permissions are granted or list of not granted logging permissions
     */
    public static List<String> checkLoggingPermissions(Context context) {
        List<String> disabledPermissions = new ArrayList<>();
        for (String permission : LOGGING_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                disabledPermissions.add(permission);
            }
        }
        return disabledPermissions;
    }
}
