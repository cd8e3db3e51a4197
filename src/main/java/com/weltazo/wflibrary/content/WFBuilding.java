package com.weltazo.wflibrary.content;

import java.io.Serializable;

/**
 * Interface for a Building object.
 *
 */
@SuppressWarnings("WeakerAccess")
public interface WFBuilding extends Serializable {
    /**
     * Geographic position of the building.
     */
    double getLatitude();
    double getLongitude();
}
