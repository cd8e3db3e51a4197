/*
 * Read-only view of a map's id, name, floor number and map code, implemented by MapEntity.
 */
package com.weltazo.wflibrary.content;

import android.support.annotation.Keep;

import java.io.Serializable;

/**
 * Interface for a Map object.
 */
@Keep
@SuppressWarnings("WeakerAccess")
public interface WFMapEntity extends Serializable {
    long getId();

    String getName();

    int getFloorNumber();

    String getMapCode();
}
