/*
 * Gson target for the map fetch, exposing one update flag and the map list through MapProvider.
 */
package com.weltazo.sdk.internal.api;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.weltazo.wflibrary.content.MapEntity;
import com.weltazo.wflibrary.database.MapProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Keep
class FetchMapsResponse implements MapProvider {
	@SuppressWarnings("unused")
	@SerializedName("wf_map_update_flag")
	private long updateFlag;

	@SuppressWarnings("unused")
	@SerializedName("maps")
	private ArrayList<MapEntity> maps;

	@Override
	public long getUpdateFlag() {
		return updateFlag;
	}

	@Override
	public List<MapEntity> getMaps() {
		// Returns an immutable empty list when maps was absent, and otherwise the parsed list
		// itself.
		return maps == null ? Collections.<MapEntity>emptyList() : maps;
	}
}
