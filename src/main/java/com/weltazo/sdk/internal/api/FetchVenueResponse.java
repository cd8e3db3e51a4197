/*
 * Gson target for the venue lookup. It holds an action code, the ids of the current venue,
 * building, map and cell, and the venue and venue type lists, which VenueProvider exposes.
 */
package com.weltazo.sdk.internal.api;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.weltazo.wflibrary.content.VenueEntity;
import com.weltazo.wflibrary.content.VenueTypeEntity;
import com.weltazo.wflibrary.database.VenueProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Keep
@SuppressWarnings("unused")
class FetchVenueResponse implements VenueProvider {

	/**
	 * These codes are compared against getAction(). The field is a plain int, so a value outside
	 * these constants passes through unchanged.
	 */
	public static final int ACTION_FULL = 0;

	public static final int ACTION_OUTDOOR = 1;

	public static final int ACTION_NOT_SUPPORTED = 3;

	/**
	 * The ids are primitives, so any key the server omits reads back as 0.
	 */
	@SerializedName("weltazo_id")
	private long weltazoId;

	@SerializedName("action")
	private int action;

	@SerializedName("current_venue_id")
	private long venueId;

	@SerializedName("current_building_id")
	private long buildingId;

	@SerializedName("current_map_id")
	private long mapId;

	@SerializedName("current_cell_id")
	private long cellId;

	@SerializedName("venues")
	private ArrayList<VenueEntity> venues;

	@SerializedName("venue_types")
	private ArrayList<VenueTypeEntity> venueTypes;


	public long getWeltazoId() {
		return weltazoId;
	}

	public int getAction() {
		return action;
	}

	public long getVenueId() {
		return venueId;
	}

	public long getBuildingId() {
		return buildingId;
	}

	public long getMapId() {
		return mapId;
	}

	public long getCellId() {
		return cellId;
	}

	@Override
	public List<VenueEntity> getVenues() {
		// Both list getters substitute an immutable empty list for a missing key.
		return venues == null ? Collections.<VenueEntity>emptyList() : venues;
	}

	@Override
	public List<VenueTypeEntity> getVenueTypes() {
		return venueTypes == null ? Collections.<VenueTypeEntity>emptyList() : venueTypes;
	}
}
