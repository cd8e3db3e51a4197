package com.weltazo.lib.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;

import com.weltazo.lib.AppResources;

/**
 * A dialog fragment that informs a user that Location, Wi-Fi and/or Bluetooth is disabled. User
 * is given the option to open Settings to enable it.
 */

public class EnableHardwareDialogFragment extends WeltazoDialog<EnableHardwareDialogFragment.EnableHardwareDialogListener> {
    /**
     * Holds one of the mode codes handled in onCreateDialog (-5, -6, -7 or -8). Any other value
     * makes onCreateDialog throw.
     */
    private static final String ARG_MODE = "arg:mode";

    /**
     * Non-cancelable from construction, so back and outside taps cannot dismiss it without a
     * listener callback. The builder repeats setCancelable(false) on the dialog.
     */
    public EnableHardwareDialogFragment() {
        setCancelable(false);
    }

    /**
     * The mode is stored in arguments rather than a field, so getMode still works after the
     * fragment is recreated.
     */
    public static EnableHardwareDialogFragment newInstance(int mode) {
        // Create instance
        final Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        // Initialize
        final EnableHardwareDialogFragment fragment = new EnableHardwareDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public int getMode() {
        return getArguments().getInt(ARG_MODE);
    }

    /**
     * A listener is required because every button reports to it.
     */
    @Override
    protected boolean isListenerOptional() {
        return false;
    }

    @Override
    protected Class<EnableHardwareDialogListener> getListenerClass() {
        return EnableHardwareDialogListener.class;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cache mode
        final int mode = getMode();

        @StringRes final int message;
        @StringRes final int positiveText;
        @StringRes final int negativeText;

        // Button roles differ by mode. For location (-5), positive opens settings and negative
        // cancels. For Wi-Fi and Bluetooth modes, positive ignores and negative opens settings.
        switch (mode) {
            case -5: // Location disabled
                message = AppResources.ResourceStrings.wf_disabled_location_message;
                positiveText = AppResources.ResourceStrings.wf_settings;
                negativeText = AppResources.ResourceStrings.wf_cancel;
                break;

            case -7: // Bluetooth disabled
                message = AppResources.ResourceStrings.wf_disabled_ble_message;
                positiveText = AppResources.ResourceStrings.wf_ok;
                negativeText = AppResources.ResourceStrings.wf_settings;
                break;

            case -6: // Wi-Fi disabled
                message = AppResources.ResourceStrings.wf_disabled_wifi_message;
                positiveText = AppResources.ResourceStrings.wf_ok;
                negativeText = AppResources.ResourceStrings.wf_settings;
                break;

            case -8: // Wi-Fi and Bluetooth disabled
                message = AppResources.ResourceStrings.wf_disabled_wifi_ble_message;
                positiveText = AppResources.ResourceStrings.wf_ok;
                negativeText = AppResources.ResourceStrings.wf_settings;
                break;

            // Fails at dialog creation for an unknown mode rather than showing a dialog with no
            // text.
            default:
                throw new IllegalStateException("Invalid mode value.");
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(null)
                .setMessage(message)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same split as the switch above. Only the location mode treats the
                        // positive button as "open settings".
                        if (mode == -5) {
                            // User asked for Location settings
                            getListener().onHardwareSettings(EnableHardwareDialogFragment.this, mode);
                        } else {
                            // We're ignoring this
                            getListener().onIgnoreHardware(EnableHardwareDialogFragment.this);
                        }
                    }
                }).setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For the location mode the negative button is Cancel. For the others it
                        // is Settings, and the mode is passed so the listener knows which settings
                        // screen to open.
                        if (mode == -5) {
                            // We're done
                            getListener().onCanceled(EnableHardwareDialogFragment.this);
                        } else {
                            // User asked for Hardware settings
                            getListener().onHardwareSettings(EnableHardwareDialogFragment.this, mode);
                        }
                    }
                }).setCancelable(false)
                .create();
    }

    /**
     * <p>Interface definition for a callback to be invoked when the user
     * interacts with the controls available from this dialog.</p>
     */
    public interface EnableHardwareDialogListener {
        /**
         * Callback that is invoked when the user asks to open the hardware settings.
         * @param fragment Calling DialogFragment.
         * @param mode The mode this dialog was shown for.
         */
        void onHardwareSettings(EnableHardwareDialogFragment fragment, int mode);

        /**
         * Callback that is invoked when the user decides to ignore the disabled hardware.
         */
        void onIgnoreHardware(EnableHardwareDialogFragment fragment);

        /**
         * Callback that is invoked when the user cancels the dialog.
         */
        void onCanceled(EnableHardwareDialogFragment fragment);
    }
}
