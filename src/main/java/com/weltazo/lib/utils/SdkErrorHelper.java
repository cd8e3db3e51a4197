/*
 * Turns an SDK error code into the matching dialog. Success shows nothing. Location, hardware and
 * connection errors show the library's own dialog fragments. Any other code goes to the Google
 * Play Services error dialog under REQUEST_GOOGLE_PLAY_SERVICES_ERROR. Each library dialog is
 * attached to a fragment manager chosen by getFragmentManager, so that the host receiving the
 * dialog's callbacks implements that dialog's listener interface. The host activity must pass its
 * onActivityResult arguments to onActivityResult here to learn whether the Play Services
 * resolution succeeded.
 */
package com.weltazo.lib.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.weltazo.lib.R;
import com.weltazo.lib.ui.dialog.ConfirmationDialogFragment;
import com.weltazo.lib.ui.dialog.EnableHardwareDialogFragment;
import com.weltazo.lib.ui.dialog.FixedOrderDialogFragment;
import com.weltazo.sdk.SdkError;

@Keep
public final class SdkErrorHelper {

    @Keep
    public static final int REQUEST_CODE_PERMISSIONS = 1;
    /**
     * onActivityResult reacts only to this request code, which is given to the Play Services
     * dialog.
     */
    @Keep
    public static final int REQUEST_GOOGLE_PLAY_SERVICES_ERROR = 5192;

    private SdkErrorHelper() {
    }

    public static void showErrorDialogFragment(@NonNull final FragmentActivity activity, int errorCode,
            @NonNull String tag) {
        // With no fragment, the activity hosts the dialog and must implement the listener of
        // whichever dialog the code selects. No cancel listener is passed on.
        showErrorDialogFragment(activity, null, errorCode, tag, null);
    }

    public static void showErrorDialogFragment(@NonNull final FragmentActivity activity, @Nullable final Fragment fragment,
            int errorCode, @NonNull String tag, @Nullable DialogInterface.OnCancelListener listener) {
        Log.d(SdkErrorHelper.class.getSimpleName(), "errorCode: " + errorCode);
        FragmentManager fm;
        switch (errorCode) {
            case SdkError.SUCCESS:
                // do nothing
                break;
            case SdkError.ERROR_NO_LOCATION:
                // Throws a RuntimeException from getFragmentManager if neither the fragment nor
                // the activity implements ConfirmationDialogListener.
                fm = getFragmentManager(activity, fragment, ConfirmationDialogFragment.ConfirmationDialogListener.class);
                ConfirmationDialogFragment.newInstance(R.string.wf_init_error_location, false).show(fm, tag);
                break;
            case SdkError.ERROR_GPS_SERVICES_DISABLED:
            case SdkError.ERROR_WIFI_DISABLED:
            case SdkError.ERROR_BLE_DISABLED:
            case SdkError.ERROR_WIFI_BLE_DISABLED:
                fm = getFragmentManager(activity, fragment, EnableHardwareDialogFragment.EnableHardwareDialogListener.class);
                // The error code is handed to the dialog, so one dialog type serves the GPS,
                // Wi-Fi, BLE and combined Wi-Fi/BLE cases.
                EnableHardwareDialogFragment.newInstance(errorCode).show(fm, tag);
                break;
            case SdkError.ERROR_UNKNOWN:
            case SdkError.ERROR_SCAN:
            case SdkError.ERROR_UPDATE_NEEDED:
            case SdkError.ERROR_NETWORK:
                fm = getFragmentManager(activity, fragment, FixedOrderDialogFragment.FixedOrderDialogListener.class);
                // The same three-button dialog (open browser, retry, cancel) with a
                // connection-failed message covers all four of these codes.
                FixedOrderDialogFragment errorDialogFragment = new FixedOrderDialogFragment.Builder()
                        .setMessage(R.string.wf_connection_failed)
                        .setLeftButtonText(R.string.wf_open_browser)
                        .setCenterButtonText(R.string.wf_retry)
                        .setRightButtonText(R.string.wf_cancel).create();
                // Not cancelable, so the user can leave only through one of the three buttons and
                // the listener always gets a button callback.
                errorDialogFragment.setCancelable(false);
                errorDialogFragment.show(fm, tag);
                break;
            default:
                // Every code not listed above is treated as a Play Services status. The cancel
                // listener is used only on this path.
                GooglePlayServicesUtil.showErrorDialogFragment(errorCode, activity, fragment, REQUEST_GOOGLE_PLAY_SERVICES_ERROR, listener);
                break;
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data,
            @NonNull OnSdkErrorResultCallback callback) {
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES_ERROR:
                // Resolved is true only for RESULT_OK, so a cancel or any other result reports
                // false. Other request codes and the intent data are ignored.
                callback.onErrorResolved(resultCode == Activity.RESULT_OK);
                break;
            default:
                break;
        }
    }

    /**
     * Picks the fragment manager whose host can receive the dialog's callbacks. A null listener
     * class accepts any host.
     */
    private static FragmentManager getFragmentManager(@NonNull FragmentActivity activity, @Nullable Fragment fragment, @Nullable Class requiredDialogListener) {
        FragmentManager fm;
        // The fragment wins when it implements the listener. For example, a fragment that does not
        // implement it, inside an activity that does, falls through to the activity's manager.
        if (fragment != null && (requiredDialogListener == null || requiredDialogListener.isAssignableFrom(fragment.getClass()))) {
            // try to get target fragment first
            fm = fragment.getChildFragmentManager();
        } else if(requiredDialogListener == null || requiredDialogListener.isAssignableFrom(activity.getClass())) {
            // if not available, get parent activity
            fm = activity.getSupportFragmentManager();
        } else {
            // Reached only when a listener class is required and neither the fragment nor the
            // activity implements it.
            throw new RuntimeException("Activity of Fragment should implement " + requiredDialogListener.getName()
                    + " interface to process dialog callbacks.");
        }
        return fm;
    }

    @Keep
    public interface OnSdkErrorResultCallback {
        /**
         * Receives true only when the Play Services resolution activity returned RESULT_OK.
         */
        void onErrorResolved(boolean resolved);
    }
}
