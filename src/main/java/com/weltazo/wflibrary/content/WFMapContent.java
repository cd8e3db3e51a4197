package com.weltazo.wflibrary.content;

/**
 * Interface for the map content in Weltazo which can be placed on a user's map.
 *
 */
@SuppressWarnings("WeakerAccess")
public interface WFMapContent extends WFSubContent {
    /**
     * Id of the map (floor) the item is placed on.
     */
    long getMapId();
}
