/*
 * A generic DialogFragment base that takes the hosting activity as its typed listener in onAttach,
 * keeps the fragment instance across activity recreation and reports whether its dialog is on
 * screen. Subclasses override isListenerRequired to accept activities that do not implement the
 * listener.
 */
package com.weltazo.android.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class WeltazoDialogFragment<Listener> extends DialogFragment {
    /**
     * Package-private, so the dialog subclasses in this package call it directly.
     */
    Listener listener;

    public final boolean isDialogShowing() {
        Dialog dialog = getDialog();
        // getDialog is null before onCreateDialog runs and after the view is destroyed, so both
        // cases report false.
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields, such as listener and the subclasses' selections,
        // when the activity is recreated.
        setRetainInstance(true);
    }

    protected boolean isListenerRequired() {
        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            //noinspection unchecked
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            if (isListenerRequired()) {
                throw new ClassCastException(activity.getClass().getName()
                        + " must implement listener");
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // Clearing the dismiss message before super.onDestroyView stops the retained
            // fragment's old dialog, torn down during recreation, from sending a dismiss that
            // would remove the fragment.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
