/*
 * A serializable position given as venue, building and map ids, each a long.
 */
package com.weltazo.sdk;

import android.support.annotation.Keep;

import java.io.Serializable;

@Keep
public interface LocationState extends Serializable {

    long getVenueId();

    long getBuildingId();

    long getMapId();
}
