/*
 * Gson target for the building fetch, exposing its update flag and building list through the
 * BuildingSource interface.
 */
package com.weltazo.sdk.internal.api;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.weltazo.wflibrary.content.BuildingEntity;
import com.weltazo.wflibrary.database.BuildingSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Keep
class FetchBuildingsResponse implements BuildingSource {
	@SuppressWarnings("unused")
	@SerializedName("wf_building_flag")
	private long updateFlag;

	@SuppressWarnings("unused")
	@SerializedName("buildings")
	private ArrayList<BuildingEntity> buildings;

	@Override
	public long getUpdateFlag() {
		return updateFlag;
	}

	@Override
	public List<BuildingEntity> getBuildings() {
		// A missing key yields an immutable empty list; otherwise the parsed list itself is
		// returned, so changes to it write through.
		return buildings == null ? Collections.<BuildingEntity>emptyList() : buildings;
	}
}
