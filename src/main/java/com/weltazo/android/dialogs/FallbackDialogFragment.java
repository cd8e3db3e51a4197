/*
 * Shows a non-cancelable alert saying that no location could be found, with a retry button and a
 * proceed button. Each button forwards to the hosting activity through FallbackListener. The base
 * class sets the listener in onAttach, and isListenerRequired here returns false.
 */
package com.weltazo.android.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.weltazo.android.R;

public class FallbackDialogFragment extends WeltazoDialogFragment<FallbackDialogFragment.FallbackListener> {
    public static FallbackDialogFragment newInstance() {
        return new FallbackDialogFragment();
    }

    public FallbackDialogFragment() {
        // With cancel turned off, the back key and outside touches do not close the dialog, so
        // only the two buttons can close it.
        setCancelable(false);
    }

    @Override
    protected final boolean isListenerRequired() {
        // Returning false tells the base class's onAttach not to rethrow when the activity does
        // not implement FallbackListener.
        return false;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.ls_no_location_error)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // The builder's buttons close the dialog on their own after this callback
                        // returns.
                        listener.onServerLocatorRetry();
                    }
                })
                .setNeutralButton(R.string.proceed, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        listener.onProceed();
                    }
                })
                .create();
    }

    /**
     * The hosting activity implements this. onServerLocatorRetry comes from the positive button
     * and onProceed from the neutral one.
     */
    public interface FallbackListener {
        void onServerLocatorRetry();
        void onProceed();
    }
}
