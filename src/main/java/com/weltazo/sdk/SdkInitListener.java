/*
 * Receives SDK initialization events: an SdkError code through onError, and the current stage
 * through onProgressUpdated.
 */
package com.weltazo.sdk;

import android.support.annotation.Keep;

@Keep
public interface SdkInitListener {

    void onError(@SdkError.WFSdkError int errorStatus);

    void onProgressUpdated(ProgressState state);

    @Keep
    enum ProgressState {
        LOADING(0),
        CHECKING_CONNECTION(1),
        CONNECTING(2),
        LOADING_VENUES(3),
        LOADING_BUILDINGS(4),
        LOADING_MAPS(5),
        LOADING_CELLS(6),
        LOADING_CONTENT(7),
        LOADING_MENUS(8),
        LOAD_COMPLETE(9);

        /**
         * Values run 0 to 9 in declaration order, from LOADING at 0 to LOAD_COMPLETE at 9.
         */
        final int value;

        ProgressState(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }
    }
}
