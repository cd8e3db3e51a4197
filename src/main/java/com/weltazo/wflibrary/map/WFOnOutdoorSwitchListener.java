/*
 * No-argument callback; NULL is a do-nothing implementation usable instead of null.
 */
package com.weltazo.wflibrary.map;

import android.support.annotation.Keep;

@Keep 
public interface WFOnOutdoorSwitchListener {
    WFOnOutdoorSwitchListener NULL = new WFOnOutdoorSwitchListener() {
        @Override
        public final void onOutdoorSwitch() {

        }
    };

    void onOutdoorSwitch();
}
