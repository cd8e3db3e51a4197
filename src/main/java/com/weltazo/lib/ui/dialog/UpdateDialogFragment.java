/*
 * Shows an update prompt whose message comes from an UpdateBundle carried in the fragment
 * arguments, with the application's label as the title when it can be read. The Update button
 * passes the same bundle to onUpdateAccepted. The Cancel button and cancelling with the back key
 * both report onUpdateRejected. Touching outside the dialog does neither. isListenerOptional
 * returns false, marking the listener as required.
 */
package com.weltazo.lib.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.weltazo.lib.AppResources;
import com.weltazo.sdk.UpdateBundle;

public class UpdateDialogFragment extends WeltazoDialog<UpdateDialogFragment.UpdateDialogListener> {
    public static final String  TAG             = UpdateDialogFragment.class.getSimpleName();

    /**
     * The parcelable is stored under this key, so the bundle survives fragment recreation along
     * with the arguments.
     */
    private static final String ARG_UPDATE_BUNDLE       = TAG + ":update=bundle";

    public static UpdateDialogFragment newInstance(UpdateBundle updateBundle) {
        final UpdateDialogFragment fragment = new UpdateDialogFragment();
        // The capacity is 1 because the arguments hold only the update bundle.
        final Bundle args = new Bundle(1);
        args.putParcelable(ARG_UPDATE_BUNDLE, updateBundle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected boolean isListenerOptional() {
        return false;
    }

    @Override
    protected Class<UpdateDialogListener> getListenerClass() {
        return UpdateDialogListener.class;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();

        // The arguments must hold the bundle, as newInstance stores it, because its message is
        // read unconditionally below.
        final UpdateBundle updateBundle = (UpdateBundle) getArguments().getParcelable(ARG_UPDATE_BUNDLE);

        // This stays null when the package lookup throws NameNotFoundException, and then no title
        // is set.
        String appName = null;
        try {
            final PackageManager pm         = context.getPackageManager();
            final ApplicationInfo appInfo   = pm.getApplicationInfo(context.getPackageName(), 0);
            appName = (String) pm.getApplicationLabel(appInfo);
        } catch (final PackageManager.NameNotFoundException e) {}

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // TextUtils.isEmpty treats both null and "" as empty, so either case leaves the dialog
        // without a title.
        if (!TextUtils.isEmpty(appName)) {
            builder.setTitle(appName);
        }
        // Being cancellable lets the back key dismiss the dialog through onCancel, which still
        // reports a rejection.
        builder.setCancelable(true)
                .setInverseBackgroundForced(true)
                .setMessage(updateBundle.getMessage())
                .setPositiveButton(AppResources.ResourceStrings.wf_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hands back the bundle from the arguments, so the listener knows which
                        // update was accepted.
                        getListener().onUpdateAccepted(updateBundle);
                    }
                })
                .setNegativeButton(AppResources.ResourceStrings.wf_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getListener().onUpdateRejected();
                    }
                });
        final Dialog dialog = builder.create();
        // Outside touches are ignored, so the user must use a button or the back key to leave the
        // dialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel is reported the same way as the Cancel button, so the listener handles one
        // rejection path.
        getListener().onUpdateRejected();
    }

    /**
     * <p>Interface definition for a callback to be invoked when the user
     * interacts with the controls available from this dialog.</p>
     */
    public interface UpdateDialogListener {
        /**
         * Callback that is invoked when the user accepts the updates.
         * @param updateBundle The {@link UpdateBundle} that caused this dialog.
         */
        void onUpdateAccepted(UpdateBundle updateBundle);

        /**
         * Callback that is invoked when the user rejects the update.
         */
        void onUpdateRejected();
    }

}
