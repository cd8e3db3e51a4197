package com.weltazo.lib.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;

import com.weltazo.lib.AppResources;

/**
 * Dialog fragment that just displays a message and is cancelable through its Ok button.
 * <ul>
 *     <li>Implement the {@link com.weltazo.lib.ui.dialog.ErrorDialogFragment.ErrorDialogListener#onError(ErrorDialogFragment)} to receive callback
 *     when user dismisses the dialog.</li>
 * </ul>
 */

public class ErrorDialogFragment extends WeltazoDialog<ErrorDialogFragment.ErrorDialogListener> {
    /**
     * Tag name for this dialog fragment.
     */
    public static final String  TAG             = ErrorDialogFragment.class.getSimpleName();

    /**
     * Holds resource id for the message to be displayed.
     */
    private int message;

    /**
     * Holds resource id for the title to be displayed.
     */
    private int title;

    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";

    /**
     * Create a new instance of the error dialog fragment.
     * @param title Title for the dialog.
     * @param message Message for the dialog.
     * @return An instance of this fragment.
     */
    @NonNull
    public static ErrorDialogFragment newInstance(@StringRes int title, @StringRes int message) {
        // Title and message are kept in plain fields, not in arguments.
        final ErrorDialogFragment fragment = new ErrorDialogFragment();
        fragment.message = message;
        fragment.title = title;
        return fragment;
    }

    @Override
    protected Class<ErrorDialogListener> getListenerClass() {
        return ErrorDialogListener.class;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            title = savedInstanceState.getInt(KEY_TITLE);
            message = savedInstanceState.getInt(KEY_MESSAGE);
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A title id of 0 means no title, and setTitle is skipped.
        if (title != 0) {
            builder.setTitle(title);
        }
        builder.setMessage(message)
                .setPositiveButton(AppResources.ResourceStrings.wf_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getListener().onError(ErrorDialogFragment.this);
                    }
                });
        // Outside taps are blocked here, and setCancelable(false) on the fragment also blocks
        // back. The OK button is therefore the only way out, and it always reaches onError.
        final Dialog d = builder.create();
        d.setCanceledOnTouchOutside(false);
        setCancelable(false);
        return d;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_TITLE, title);
        outState.putInt(KEY_MESSAGE, message);
    }

    /**
     * <p>Interface definition for a callback to be invoked when the user
     * interacts with the controls available from this dialog.</p>
     */
    public interface ErrorDialogListener {
        /**
         * Callback that is invoked when user clicks OK button.
         * @param fragment Calling DialogFragment.
         */
        void onError(ErrorDialogFragment fragment);
    }
}
