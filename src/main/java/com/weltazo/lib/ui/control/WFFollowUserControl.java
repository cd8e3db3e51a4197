package com.weltazo.lib.ui.control;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Follow user UI component for the map view.
 */

public interface WFFollowUserControl extends WFUiControl {
    /**
     * Enables or disables this control.
     * @param enabled True to enable the control, false otherwise.
     */
    void setEnabled(boolean enabled);

    /**
     * Sets the listener that will receive callbacks from this control.
     */
    void setOnStateSelectedListener(@Nullable OnStateSelectedListener listener);

    /**
     * Updates the view to reflect the selected state.
     */
    void setStateSelected(@NonNull WFFollowUserState state);

    /**
     * Callbacks carry both the previous and the new state, both non-null, so a listener can react
     * to the specific transition rather than only to the end state.
     */
    interface OnStateSelectedListener {
        /**
         * Called when the mode has changed.
         * @param oldState Old mode.
         * @param newState New mode.
         */
        void onStateSelected(@NonNull WFFollowUserState oldState, @NonNull WFFollowUserState newState);
    }

    /**
     * The three states this control reports and displays.
     */
    enum WFFollowUserState {
        NOT_FOLLOWING,
        FOLLOWING,
        ROTATING
    }
}
