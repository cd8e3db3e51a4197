/*
 * Packs map state into an Android Bundle under keys prefixed with the class name: a lock flag and
 * a serializable map entity, which toBundle looks up on demand if none was set.
 */
package com.weltazo.wflibrary.map;

import android.os.Bundle;

import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.content.MapEntity;
import com.weltazo.wflibrary.content.WFMapEntity;
import com.weltazo.wflibrary.database.Database;

public class MapSavedState {

    private static final String TAG = MapSavedState.class.getSimpleName();

    private static final String MAP_KEY = TAG + ".Map";

    private static final String LOCK_KEY = TAG + ".LockInside";

    public WFMapEntity mapEntity = null;

    private boolean lockInside = false;

    public Bundle toBundle() {
        Bundle b = new Bundle();

        // If no entity was set, a map id of 0 gives MapEntity.NULL and any other id is read from
        // the database; the result is stored in mapEntity, so later calls reuse it.
        if (mapEntity == null) {
            if (Weltazo.getActiveState().getMapId() == 0L) {
                mapEntity = MapEntity.NULL;
            } else {
                mapEntity = Database.getMap(Weltazo.getActiveState().getMapId());
            }
        }

        b.putBoolean(LOCK_KEY, lockInside);
        b.putSerializable(MAP_KEY, mapEntity);

        return b;
    }
}
