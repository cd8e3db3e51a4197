/*
 * Receives the map's new state and map entity, whether the change is animated, and a reason
 * string.
 */
package com.weltazo.wflibrary.map;

import com.weltazo.wflibrary.content.MapEntity;

public interface OnMapStateChangeListener {

    void onMapStateChanged(WFMapView.MapState mapState, MapEntity map, boolean isAnimated, String reason);
}
