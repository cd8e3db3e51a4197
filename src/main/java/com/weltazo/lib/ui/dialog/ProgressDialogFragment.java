package com.weltazo.lib.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Indeterminate progress dialog keyed by a fragment tag. Static show and dismiss let callers
 * manage it by tag without keeping a reference.
 */
public class ProgressDialogFragment extends WeltazoDialog<ProgressDialogFragment.OnProgressDialogListener> {
    /**
     * Tag name for this dialog fragment.
     */
    public static final String  TAG                     = ProgressDialogFragment.class.getSimpleName();
    public static final String  ARG_DIALOG_TITLE        = TAG + ":title";
    public static final String  ARG_DIALOG_MESSAGE      = TAG + ":message";

    private ProgressDialog dialog;

    /**
     * If a fragment under this tag is already showing, it is returned unchanged and title and
     * message are not replaced; call setMessage to change the text. Any fragment found under the
     * tag must be a ProgressDialogFragment, or the cast throws ClassCastException.
     */
    public static ProgressDialogFragment show(@NonNull FragmentManager fm, @NonNull String tag, @Nullable String title, @NonNull String message) {
        ProgressDialogFragment fragment = (ProgressDialogFragment) fm.findFragmentByTag(tag);
        if (fragment == null || !fragment.isShowing()) {
            // There is no such instance and/or it doesn't represent a dialog that shows.
            // Create a new instance
            fragment = new ProgressDialogFragment();
            final Bundle args = new Bundle();
            args.putString(ARG_DIALOG_TITLE, title);
            args.putString(ARG_DIALOG_MESSAGE, message);
            fragment.setArguments(args);
            fragment.show(fm, tag);
        }
        return fragment;
    }

    /**
     * Returns true only if a fragment under the tag was found and was showing. A found fragment is
     * removed even while its dialog is not showing (not started yet, or hidden while stopped).
     */
    public static boolean dismiss(@NonNull FragmentManager fm, @NonNull String tag) {
        boolean wasShowing = false;
        final Fragment f = fm.findFragmentByTag(tag);
        if (f != null) {
            ProgressDialogFragment fragment = (ProgressDialogFragment) f;
            wasShowing = fragment.isShowing();
            fragment.dismiss();
        }
        return wasShowing;
    }

    /**
     * Cancelable by back press. onCreateDialog still blocks cancelling by outside touches.
     */
    public ProgressDialogFragment() {
        setCancelable(true);
    }

    @Override
    protected boolean isListenerOptional() {
        return true;
    }

    @Override
    protected Class<OnProgressDialogListener> getListenerClass() {
        return OnProgressDialogListener.class;
    }

    /**
     * Removes the fragment through a transaction committed with commitAllowingStateLoss. This call
     * does not throw IllegalStateException after the host has saved its state.
     */
    @Override
    public void dismiss() {
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.remove(this).commitAllowingStateLoss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retrieve arguments
        final Bundle args = getArguments();
        final String title = args.getString(ARG_DIALOG_TITLE);
        final String message = args.getString(ARG_DIALOG_MESSAGE);
        // Initialize
        dialog = new ProgressDialog(getActivity());
        // Style
        dialog.setTitle(title);
        dialog.setMessage(message);
        // Enable for spinner or disable for horizontal progress bar style
        dialog.setIndeterminate(true);
        // Cancelable
        dialog.setCancelable(true);
        // Only back press cancels. That path goes through onCancel and notifies the listener.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The listener is optional.
        if (getListener() != null) getListener().onProgressDialogCanceled(ProgressDialogFragment.this);
    }

    /**
     * Has no effect until onCreateDialog has built the ProgressDialog.
     */
    public void setMessage(@NonNull String message) {
        if (dialog != null) {
            dialog.setMessage(message);
        }
    }

    /**
     * <p>Interface definition for a callback to be invoked when the user
     * interacts with the controls available from this dialog.</p>
     */
    public interface OnProgressDialogListener {
        /**
         * Callback that is invoked when the user cancels the dialog.
         * @param fragment Calling DialogFragment.
         */
        void onProgressDialogCanceled(@NonNull ProgressDialogFragment fragment);
    }
}
