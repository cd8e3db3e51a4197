/*
 * A plain DialogFragment, outside the listener base class, that tells the user the venue is not
 * supported. Its one proceed button logs the Flurry event "Limited usage mode" and calls nothing
 * on the activity.
 */
package com.weltazo.android.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.flurry.android.FlurryAgent;
import com.weltazo.android.R;

public class NotSupportedVenueDialogFragment extends DialogFragment {
    public static final String TAG = NotSupportedVenueDialogFragment.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.unsupportedVenuePrompt))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.proceed), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only the analytics event is sent. The builder's button closes the dialog
                        // after this returns.
                        FlurryAgent.logEvent("Limited usage mode");
                    }
                }).create();
    }
}
