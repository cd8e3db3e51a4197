package com.weltazo.lib.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.weltazo.lib.AppResources.ResourceStrings;

/**
 * Dialog fragment that prompts the user to enter the name of the location that is going to be saved.
 * In the event that the location has already been saved before, and the user wishes to rename it, the
 * name of the previous location will be displayed in the input field.
 */

public class SaveLocationDialogFragment extends WeltazoDialog<SaveLocationDialogFragment.OnSaveLocationDialogListener> {
    /**
     * Tag name for this dialog fragment.
     */
    public static final String TAG = SaveLocationDialogFragment.class.getSimpleName();

    /**
     * Bundle key for the text typed so far, written in onSaveInstanceState and read in
     * onCreateDialog.
     */
    private static final String STATE_INPUT_TEXT = "state:input_text";

    private int message;

    private String locationName;

    private EditText input;

    /**
     * A non-null locationName switches the dialog to rename mode. That changes the positive label
     * and which listener callback fires.
     */
    public static SaveLocationDialogFragment newInstance(@StringRes int message, @Nullable String locationName) {
        SaveLocationDialogFragment fragment = new SaveLocationDialogFragment();
        // In the arguments, so a dialog restored after recreation keeps them.
        Bundle args = new Bundle();
        args.putInt("arg:message", message);
        args.putString("arg:location_name", locationName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected Class<OnSaveLocationDialogListener> getListenerClass() {
        return OnSaveLocationDialogListener.class;
    }

    /**
     * A listener is required because every button reports to it.
     */
    @Override
    protected boolean isListenerOptional() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the EditText created in onCreateDialog, so this assumes the dialog has been built.
        outState.putString(STATE_INPUT_TEXT, input.getText().toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        message = getArguments().getInt("arg:message");
        locationName = getArguments().getString("arg:location_name");
        // Rename mode is decided by whether a previous name was supplied, not by any user input.
        final boolean rename = locationName != null;
        input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);

        if (savedInstanceState != null) {
            final String inText = savedInstanceState.getString(STATE_INPUT_TEXT);
            input.setText(inText);
        }
        // Runs after the restore step. In rename mode the original name is prefilled only when
        // there is no restored text.
        if (rename && savedInstanceState == null) {
            input.setText(locationName);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(ResourceStrings.wf_save_location_title)
                .setMessage(message)
                .setCancelable(true)
                .setView(input);

        // Check for existing name (if the location saved has a name, it means that it was
        // previously saved).
        final int positiveLabel;
        if (rename) {
            positiveLabel = ResourceStrings.wf_save_location_rename;
        } else {
            positiveLabel = ResourceStrings.wf_continue;
        }

        // Add Listeners
        final AlertDialog dialog = builder
                .setPositiveButton(positiveLabel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rename passes both the old and the new name. Save passes only the typed
                        // name.
                        if (rename) {
                            getListener().onRenameSaveLocation(SaveLocationDialogFragment.this,
                                    locationName, input.getText().toString());
                        } else {
                            getListener().onSaveLocation(SaveLocationDialogFragment.this,
                                    input.getText().toString());
                        }
                    }
                }).setNegativeButton(ResourceStrings.wf_cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getListener().onSaveLocationCanceled(SaveLocationDialogFragment.this);
                    }
                }).create();
        // Show the keyboard when the dialog is shown
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Added after the setText calls above, so restoring or prefilling text does not fire the
        // watcher before the dialog's buttons exist.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the positive button disabled while the field is empty, so an empty name
                // cannot be confirmed.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(s));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // AlertDialog buttons exist only once the dialog is shown. This sets the initial enabled
        // state from the prefilled or restored text. For example, a rename starts enabled, while a
        // fresh save starts disabled.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(input.getText()));
            }
        });

        return dialog;
    }

    /**
     * <p>Interface definition for a callback to be invoked when the user
     * interacts with the controls available from this dialog.</p>
     */
    public interface OnSaveLocationDialogListener {
        /**
         * Callback that is invoked when the user accepts to save Location.
         * @param fragment The calling fragment.
         * @param locationName The user specified location name.
         */
        void onSaveLocation(SaveLocationDialogFragment fragment, String locationName);

        /**
         * Callback that is invoked when the user cancels the saving of the location.
         * @param fragment The calling fragment.
         */
        void onSaveLocationCanceled(SaveLocationDialogFragment fragment);

        /**
         * Callback that is invoked when the user sets a new name for an existing location.
         * @param fragment The calling fragment.
         * @param oldName The old name for the location.
         * @param newName The new name for the location.
         */
        void onRenameSaveLocation(SaveLocationDialogFragment fragment, String oldName, String newName);
    }
}
