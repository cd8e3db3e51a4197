/*
 * Reports that no BLE devices were seen and asks the user a yes/no question. Yes wakes the BLE
 * scan provider's scan thread, but only when the provider is a BleRssiProvider with a live thread,
 * and then dismisses. No calls NoBleListener.onDeclined. isListenerRequired is not overridden, so
 * it keeps the base class's default of true. Cancel is not turned off here.
 */
package com.weltazo.android.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import com.weltazo.android.R;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.wflibrary.scan.BleRssiProvider;
import com.weltazo.wflibrary.scan.ScanIntervalPolicy;

public class NoBleDialogFragment extends WeltazoDialogFragment<NoBleDialogFragment.NoBleListener> {
    public static final String TAG = NoBleDialogFragment.class.getSimpleName();

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.locator_error)
                .setMessage(R.string.noBLEseen)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // The provider is typed as a ScanIntervalPolicy. Only a BleRssiProvider
                        // exposes scanThread, so any other policy just skips the wake-up.
                        final ScanIntervalPolicy policy = ServiceProvider.getBleScanProvider();
                        if (policy instanceof BleRssiProvider) {
                            final BleRssiProvider rssiProvider = (BleRssiProvider) policy;
                            // With no scan thread there is nothing to wake, and the dialog is
                            // simply dismissed.
                            if (rssiProvider.scanThread != null) {
                                // notify() needs the monitor of waitLock held, or it throws
                                // IllegalMonitorStateException. It wakes the scan thread waiting
                                // on that same object.
                                synchronized (rssiProvider.scanThread.waitLock) {
                                    // notify wakes one thread waiting on waitLock. If none is
                                    // waiting at that moment, the call has no effect.
                                    rssiProvider.scanThread.waitLock.notify();
                                }
                            }
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // The builder's negative button closes the dialog after this call.
                        listener.onDeclined();
                    }
                })
                .create();
    }

    public interface NoBleListener {
        void onDeclined();
    }
}
