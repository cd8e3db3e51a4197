package com.weltazo.wflibrary.map;

import com.weltazo.wflibrary.content.WFBuilding;
import com.weltazo.wflibrary.content.WFMapEntity;

/**
 * Represents an object which is capable of controlling the view port location.
 */
public interface MapNavigator {

    /**
     * @return the currently selected building
     */
    WFBuilding getCurrentBuilding();

    /**
     * @return the currently selected map
     */
    WFMapEntity getCurrentMap();

    /**
     * @return true if the view port is following the user
     */
    boolean isFollowingUser();

    /**
     * Turns on the following the user mode.
     */
    void startFollowingUser();

    /**
     * Turns off the following the user mode.
     */
    void stopFollowingUser();

    /**
     * Restores the last view location.
     */
    void restoreSavedView();

    /**
     * Saves the current view location.
     */
    void saveCurrentView();

    /**
     * Navigates to the current user location.
     */
    void gotoUserLocation();

    /**
     * Navigates to the specified map.
     *
     * @param map the map to be viewed
     */
    void browseMap(WFMapEntity map);
}
