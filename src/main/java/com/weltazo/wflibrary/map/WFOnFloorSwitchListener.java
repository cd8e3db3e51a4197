/*
 * Single-method callback that takes a WFMapEntity; NULL implements it as a no-op that can stand in
 * for null.
 */
package com.weltazo.wflibrary.map;

import android.support.annotation.Keep;

import com.weltazo.wflibrary.content.WFMapEntity;

@Keep
public interface WFOnFloorSwitchListener {
    WFOnFloorSwitchListener NULL = new WFOnFloorSwitchListener() {
        @Override
        public final void onFloorSwitch(WFMapEntity map) {

        }
    };

    void onFloorSwitch(WFMapEntity map);
}
