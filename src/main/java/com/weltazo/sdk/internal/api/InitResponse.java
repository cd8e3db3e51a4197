/*
 * Gson target for the init call. It says whether an update is needed, with an optional URL and
 * message, and carries the location server addresses and the Config block of tuning values.
 */
package com.weltazo.sdk.internal.api;

import android.support.annotation.Keep;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.weltazo.sdk.UpdateBundle;

import java.util.ArrayList;
import java.util.List;

@Keep
class InitResponse {
	/**
	 * Gson maps the update_needed value onto the UpdateBundle.UpdateFlag enum, and an absent key
	 * leaves it null.
	 */
	@SerializedName("update_needed")
	private UpdateBundle.UpdateFlag updateFlag;

	@SerializedName("update_url")
	@Nullable
	private String updateUrl;

	@SerializedName("message")
	@Nullable
	private String message;

	@SerializedName("location_server_url")
	private String locationServerUrl;

	/**
	 * getLocationServers returns this field directly, so the result is null when the key is
	 * missing.
	 */
	@SerializedName("location_servers")
	private ArrayList<LocationServer> locationServers;

	@SerializedName("config")
	private Config config;

	public UpdateBundle.UpdateFlag getUpdateFlag() {
		return updateFlag;
	}

	@Nullable
	public String getMessage() {
		return message;
	}

	@Nullable
	public String getUpdateUrl() {
		return updateUrl;
	}

	public String getLocationServerUrl() {
		return locationServerUrl;
	}

	public List<LocationServer> getLocationServers() {
		return locationServers;
	}

	public Config getConfig() {
		return config;
	}

	/**
	 * One location server entry: its URL and the cms_version number it serves.
	 */
	@Keep
	public static class LocationServer {
		@SerializedName("cms_version")
		private int version;

		@SerializedName("url")
		private String url;

		public String getUrl() {
			return url;
		}

		public int getVersion() {
			return version;
		}
	}

}
