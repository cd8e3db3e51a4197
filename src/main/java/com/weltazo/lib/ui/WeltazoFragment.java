/*
 * Base fragment that resolves a typed callback listener from its parent fragment or host activity
 * on attach, with helpers for posting work to the main thread, back-press handling and the support
 * action bar.
 */
package com.weltazo.lib.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.weltazo.lib.InitializationController;

public class WeltazoFragment<Listener> extends Fragment {

    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private Listener listener;

    /**
     * Subclasses return their listener interface here; the default null makes the listener
     * optional and leaves it null.
     */
    public Class<Listener> getListenerClass() {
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
        Class<Listener> listenerClass = getListenerClass();
        if (listenerClass != null) {
            // The parent fragment takes precedence over the activity when both implement the
            // listener; if neither does and the listener is required, attaching fails.
            if (getParentFragment() != null && listenerClass.isAssignableFrom(getParentFragment().getClass())) {
                listener = (Listener) getParentFragment();
            } else if (listenerClass.isAssignableFrom(activity.getClass())) {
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

    public boolean isWeltazoInitialized() {
        return InitializationController.isFullyInitialized();
    }

    /**
     * Always queues the runnable on the main looper, even from the main thread, so it never runs
     * inline.
     */
    public void runOnUiThread(@NonNull Runnable runnable) {
        uiHandler.post(runnable);
    }

    /**
     * Called when the Activity detects the user used the back button. The default
     * implementation is to do nothing and return false.
     *
     * @return Returns true if this fragment handled the back press and the activity's default
     * behavior should be canceled.
     */
    public boolean onBackPressed() {
        return false;
    }

    @Nullable
    public ActionBar getActionBar() {
        // Requires the host activity to be an AppCompatActivity.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }
}
