/*
 * Shows a confirmation alert with a message and a single positive button. newInstance puts the
 * settings into the fragment's argument Bundle, and onCreateDialog reads them back from there, so
 * they survive when the fragment is recreated. A tap on the positive button goes to the listener
 * returned by getListener(), whose type is given by getListenerClass.
 */
package com.weltazo.lib.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;

import com.weltazo.lib.AppResources;

public class ConfirmationDialogFragment extends WeltazoDialog<ConfirmationDialogFragment.ConfirmationDialogListener> {
    /**
     * Argument keys shared by newInstance, which writes them, and onCreateDialog, which reads
     * them.
     */
    private static final String ARG_MESSAGE = "arg:message";
    private static final String ARG_CANCELLABLE = "arg:cancellable";
    private static final String ARG_POSITIVE_TEXT = "arg:positive";

    /**
     * Create fragments through this factory, because onCreateDialog calls getArguments() and would
     * fail on a fragment with no arguments set.
     */
    public static ConfirmationDialogFragment newInstance(@StringRes int message, boolean cancellable) {
        final ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE, message);
        args.putBoolean(ARG_CANCELLABLE, cancellable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected boolean isListenerOptional() {
        return true;
    }

    @Override
    protected Class<ConfirmationDialogListener> getListenerClass() {
        return ConfirmationDialogListener.class;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retrieve arguments
        final Bundle args = getArguments();
        final int message = args.getInt(ARG_MESSAGE);
        // If the arguments lack this key, the dialog stays cancellable by default.
        setCancelable(args.getBoolean(ARG_CANCELLABLE, true));

        // newInstance never stores ARG_POSITIVE_TEXT, so unless a caller adds it to the arguments,
        // the button label falls back to wf_continue.
        final int positiveLabel = args.getInt(ARG_POSITIVE_TEXT, AppResources.ResourceStrings.wf_continue);

        return new AlertDialog.Builder(getActivity())
                .setTitle(null)
                .setMessage(message)
                .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes this fragment so a listener that handles several dialogs can tell
                        // which one was confirmed.
                        getListener().onPositiveClick(ConfirmationDialogFragment.this);
                    }
                })
                .create();
    }

    /**
     * <p>Interface definition for a callback to be invoked when the user
     * interacts with the controls available from this dialog.</p>
     */
    public interface ConfirmationDialogListener {
        /**
         * <p>Callback that is invoked when the user dismisses this dialog using
         * the positive button.</p>
         *
         * @param fragment Calling Fragment.
         */
        void onPositiveClick(ConfirmationDialogFragment fragment);
    }
}
