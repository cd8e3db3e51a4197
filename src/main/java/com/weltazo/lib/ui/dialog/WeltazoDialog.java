/*
 * Resolves a typed callback when the dialog attaches: the parent fragment is used if it implements
 * the class from getListenerClass, otherwise the activity, and a missing required listener throws.
 * getListener returns that object afterwards.
 */
package com.weltazo.lib.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;

abstract public class WeltazoDialog<Listener> extends DialogFragment {

    private Listener listener;

    /**
     * Returning null leaves the listener unset and, by default, optional.
     */
    protected Class<Listener> getListenerClass() {
        return null;
    }

    public Listener getListener() {
        return listener;
    }

    protected boolean isListenerOptional() {
        return getListenerClass() == null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Class<Listener> mListenerClass = getListenerClass();
        if (mListenerClass != null) {
            // The parent fragment wins, so a nested dialog reports to it even when the activity
            // also implements the type.
            if (getParentFragment() != null && mListenerClass.isAssignableFrom(getParentFragment().getClass())) {
                listener = (Listener) getParentFragment();
            } else if (mListenerClass.isAssignableFrom(activity.getClass())) {
                listener = (Listener) activity;
            } else {
                listener = null;
            }
        } else {
            listener = null;
        }

        if (listener == null && !isListenerOptional()) {
            throw new ClassCastException(activity.getClass().getName() + " must implement listener");
        }
    }

    public boolean isShowing() {
        Dialog dialog = getDialog();
        // False before the dialog exists and once it is no longer showing.
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // Clear the dismiss message so a retained dialog is not dismissed along with its view.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
