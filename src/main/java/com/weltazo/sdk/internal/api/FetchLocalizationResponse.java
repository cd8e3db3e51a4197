/*
 * Gson target for the localization fetch. It holds the entries under venue_locator_data, each
 * naming a map id with a hash and a URL.
 */
package com.weltazo.sdk.internal.api;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Keep
class FetchLocalizationResponse {

	@SuppressWarnings("unused")
	@SerializedName("venue_locator_data")
	private ArrayList<LocalizationData> data;

	public List<LocalizationData> getData() {
		// A missing key gives an immutable empty list rather than null.
		return data == null ? Collections.<LocalizationData>emptyList() : data;
	}

	@Keep
	public static class LocalizationData {
		@SuppressWarnings("unused")
		@SerializedName("map_id")
		private long mapId;

		@SuppressWarnings("unused")
		@SerializedName("hash")
		private String hash;

		@SuppressWarnings("unused")
		@SerializedName("url")
		private String url;

		public long getMapId() {
			return mapId;
		}

		public String getHash() {
			return hash;
		}

		public String getUrl() {
			return url;
		}
	}
}
