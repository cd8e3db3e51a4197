/*
 * Holds a venue, building and map ID triple as a LocationState. The venue is fixed, but the
 * building and map can change. When the object is registered with a StateManager that holds this
 * same object as its initState or activeState, each change writes it as JSON to that manager's
 * preferences.
 */
package com.weltazo.sdk;

import android.support.annotation.Keep;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * The location selection bundle.
 *
 * While registered to a state manager as its init or active state, changes
 * are persisted to the manager's preferences.
 */
@Keep
public class VenueLocationState implements LocationState {

    /**
     * Sentinel with -1 for all three IDs, the same value as WeltazoApi.INVALID_VENUE_ID.
     */
    public static final VenueLocationState NULL = new VenueLocationState(-1, -1, -1);

    // venue ID.
    @SerializedName("venue_id") private final long venueId;

    // building ID.
    @SerializedName("building_id") private long buildingId;

    // map/floor ID.
    @SerializedName("map_id") private long mapId;

    /**
     * Gson skips transient fields, so the manager never appears in the stored JSON; it is null
     * while unregistered.
     */
    @Nullable private transient StateManager manager;

    @SuppressWarnings("unused")
    VenueLocationState(final long venueId) {
        // Building and map IDs default to 0.
        this(venueId, 0, 0);
    }

    VenueLocationState(final long venueId, final long buildingId, final long mapId) {
        this.venueId = venueId;
        this.buildingId = buildingId;
        this.mapId = mapId;
    }

    public VenueLocationState(final LocationState state) {
        this.venueId = state.getVenueId();
        this.buildingId = state.getBuildingId();
        this.mapId = state.getMapId();
    }

    @Override
    public long getVenueId() {
        return venueId;
    }

    @Override
    public long getBuildingId() {
        return buildingId;
    }

    @Override
    public long getMapId() {
        return mapId;
    }

    public void setBuildingId(final long buildingId) {
        this.buildingId = buildingId;
        update();
    }

    public void setMapId(final long mapId) {
        this.mapId = mapId;
        update();
    }

    void register(final StateManager stateManager) {
        this.manager = stateManager;
        // Writes the state as soon as it is registered. The caller must set the manager's
        // initState or activeState to this object first; otherwise update finds no match and
        // writes nothing.
        update();
    }

    void unregister() {
        this.manager = null;
    }

    @Override
    public String toString() {
        return "Venue location [" + venueId + ", " + buildingId + ", " + mapId + "]";
    }

    private void update() {
        if (manager != null) {
            final String key;
            // This compares object identity, so an equal copy is not saved. If one object is both
            // init and active, only "state:init" is written.
            if (this == manager.initState) {
                key = "state:init";
            } else if (this == manager.activeState) {
                key = "state:active";
            } else {
                return;
            }
            final Gson gson = new Gson();
            // apply() queues the write without waiting for it.
            manager.prefs.edit().putString(key, gson.toJson(this)).apply();
        }
    }

}
