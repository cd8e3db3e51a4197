/*
 * Post-processes the estimates produced on one host map, deciding whether an estimate may leave
 * that map or must be pinned to it. It keeps a window of the three latest entities, pre-filled
 * with placeholders whose map id is -1 and whose probabilities are -1, so no transition can fire
 * until three real estimates have arrived. Map id 0 means outdoor: on an indoor map the window can
 * allow a floor change or an exit to outdoor, and outdoors it can allow an entry. After dispose,
 * exits and entries are no longer detected, but floor changes still are.
 */
package com.weltazo.android.locate;

import android.util.Log;

import com.weltazo.sdk.FeatureFlags;
import com.weltazo.wflibrary.database.Database;

import java.util.LinkedList;

class TransitionFilter implements LocationFilter {

    private static final String logTag = TransitionFilter.class.getSimpleName();
    private final long mapId;
    private final LocatorState state;

    /**
     * Newest entry first; filter keeps it at three entries by dropping the oldest.
     */
    private final LinkedList<LocationEntity> entities =
            new LinkedList<LocationEntity>() ;

    /**
     * Guards disposed between dispose and the per-entry checks in isIndoorExit and isOutdoorEntry.
     */
    private final Object lock = new Object();
    private volatile boolean disposed = false;

    public TransitionFilter(long mapId) {
        if (FeatureFlags.enabled) Log.i(logTag, "Create Transition filter for map = " + mapId);
        this.mapId = mapId;
        // The state is fixed for the life of the filter, so each newly loaded map needs a new
        // TransitionFilter.
        state = (mapId == 0L ? LocatorState.OUTDOOR : LocatorState.INDOOR);
        fillWindow();
    }

    private void fillWindow() {
        for (int i = 0; i < 3; i++) {
            entities.add(new LocationEntity(-1L, -1, -1, -1f,
                                            -1L, -1, -1));
        }
    }

    @Override
    public final LocationEntity filter(LocationEntity entity) {

        // a floor transition needs every entry of the window to agree on another map
        boolean transitionInOrOut = true;

        // The incoming entity joins the window before the checks, so it is one of the three that
        // must agree.
        entities.addFirst(entity);
        if (entities.size() > 3) {
            entities.removeLast();
        }
        // Example: host map 5, and the window holds map ids 7, 7, 7, each with
        // totalBestMapProbability 0.95. Every entry passes, so a floor change to 7 is allowed. Any
        // entry on map 5, on -1, on a different id, or below 0.9 refuses it.
        for (LocationEntity e : entities) {
            boolean isUnknownMapId = e.mapId == -1;
            boolean isCurrentHostMap = e.mapId == this.mapId;
            boolean isSameMapAsEstimator = e.mapId == entity.mapId;
            float currentMapProbability = e.totalBestMapProbability;
            boolean isConfidentCurrentMap = currentMapProbability >= 0.9f;

            if ((isUnknownMapId || isCurrentHostMap) || !isSameMapAsEstimator ||
                    !isConfidentCurrentMap) {
                transitionInOrOut = false;
                break;
            }
        }
        // A floor change returns the entity unchanged, keeping its new map id. Outdoors this
        // branch is skipped even when the window agrees, leaving entry to isOutdoorEntry.
        if (transitionInOrOut && (state != LocatorState.OUTDOOR)) {
            if (FeatureFlags.enabled) Log.v(logTag, "Transition floors, from "
                    + "mapId = " + mapId + " to mapId = " + entity.mapId);
        } else if (isIndoorExit()) {
            if (FeatureFlags.enabled) Log.v(logTag, "Transition outside");
            // An exit keeps position and probabilities but rewrites the map id to 0, the outdoor
            // value.
            return new LocationEntity(entity.cellId, entity.xCoordinate, entity.yCoordinate,
                                      entity.probability, 0L,
                                      entity.totalExitCellProbability,
                                      entity.totalBestMapProbability);
        } else if (isOutdoorEntry()) {
            if (FeatureFlags.enabled) Log.v(logTag, "Transition Inside");
        } else {
            // No transition: the estimate is pinned to the host map id, so fewer than three
            // agreeing readings never change the map.
            entity = new LocationEntity(entity.cellId, entity.xCoordinate, entity.yCoordinate,
                                        entity.probability, mapId, entity.totalExitCellProbability,
                                        entity.totalBestMapProbability);
        }
        return entity;
    }

    /**
     * Indoors only: true when all three window entries are exit cells with
     * totalExitCellProbability of at least 0.9. It returns false at the first entry that fails, or
     * once the filter is disposed.
     */
    private boolean isIndoorExit() {
        if (state == LocatorState.INDOOR) {
            for (LocationEntity e : entities) {
                synchronized (lock) {
                    if (disposed) {
                        return false;
                    }
                    if (Database.isExitCell(e.cellId) && (e.totalExitCellProbability
                            >= 0.9f)) {
                        continue;
                    } else {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Outdoors only: true when all three entries are non-exit cells with totalBestMapProbability
     * of at least 0.9.
     */
    private boolean isOutdoorEntry() {
        if (state == LocatorState.OUTDOOR) {
            for (LocationEntity e : entities) {
                synchronized (lock) {
                    if (disposed) {
                        return false;
                    }
                    if (!Database.isExitCell(e.cellId) && (e.totalBestMapProbability
                            >= 0.9f)) {
                        continue;
                    } else {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void dispose() {
        synchronized (lock) {
            disposed = true;
        }
    }

    private enum LocatorState {
        INDOOR,
        OUTDOOR
    }
}
