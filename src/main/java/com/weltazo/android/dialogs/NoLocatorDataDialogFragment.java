/*
 * Shows a connection-failure alert whose three button handlers are attached once the dialog is
 * shown, in place of the builder's handlers, which dismiss on every click. The negative button
 * calls onProceed and the positive button calls onRetry, and each then dismisses. The neutral
 * button opens a web page and leaves the dialog open. isListenerRequired is not overridden, so it
 * keeps the base class's default of true.
 */
package com.weltazo.android.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.weltazo.android.R;

public class NoLocatorDataDialogFragment extends WeltazoDialogFragment<NoLocatorDataDialogFragment.NoLocatorDataListener> {
    public static final String TAG = NoLocatorDataDialogFragment.class.getSimpleName();

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog alert = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.wf_connection_failed)
                .setNeutralButton(R.string.wf_open_browser, null)
                .setPositiveButton(R.string.wf_retry, null)
                .setNegativeButton(R.string.wf_cancel, null)
                .create();

        // getButton returns null until the dialog is shown, so the buttons are wired here. A click
        // listener set directly on the Button skips AlertDialog's automatic dismiss, so each
        // handler that should close the dialog calls dismiss itself.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {

                // The negative button, labelled with R.string.wf_cancel, reports onProceed to the
                // listener.
                Button btnProceed = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                btnProceed.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onProceed();
                        alert.dismiss();
                    }
                });

                Button btnRetry = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                btnRetry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onRetry();
                        alert.dismiss();
                    }
                });

                Button btnOpenBrowser = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
                // This handler does not dismiss, so the dialog is still there when the user comes
                // back from the browser.
                btnOpenBrowser.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://venue-maps.example/"));
                        // FLAG_ACTIVITY_NO_HISTORY keeps the started activity out of the history
                        // stack once the user leaves it.
                        browseIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(browseIntent);
                    }
                });
            }
        });
        return alert;
    }

    public interface NoLocatorDataListener {
        void onRetry();

        void onProceed();
    }
}
