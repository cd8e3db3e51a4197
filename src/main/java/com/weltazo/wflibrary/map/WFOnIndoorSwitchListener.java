/*
 * Single-method callback that takes a destination WFMapEntity; NULL implements it as a no-op
 * usable where no listener is supplied.
 */
package com.weltazo.wflibrary.map;

import android.support.annotation.Keep;

import com.weltazo.wflibrary.content.WFMapEntity;

@Keep
public interface WFOnIndoorSwitchListener {
    WFOnIndoorSwitchListener NULL = new WFOnIndoorSwitchListener() {
        @Override
        public final void onIndoorSwitch(WFMapEntity destination) {

        }
    };

    void onIndoorSwitch(WFMapEntity destination);
}
