/*
 * Retrofit bindings on the venue server. They cover incremental fetches of cells, maps, buildings,
 * menus and content, keyed by venue id and last update times. They also fetch localization files
 * by hash, locator engine data and raw cached files, and upload analytics.
 */
package com.weltazo.sdk.internal.api;

import java.util.Map;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.mime.MultipartTypedOutput;

interface VenueRestService {
	/**
	 * The fixed query requests cell, connection and exit data, and each section's time value is
	 * sent as its own parameter.
	 */
	@GET("/fetch_cell_json?includeCellData=1&includeConnectionData=1&includeExitCellData=1")
	FetchCellsResponse fetchCells(@Query("venue") final long venueId, @Query("cellTime") final long cellTime, @Query("connTime") final long connTime, @Query("exitTime") final long exitTime, @Query("schedTime") final long schedTime);

	@GET("/fetch_map_json")
	FetchMapsResponse fetchMaps(@Query("venue") final long venueId, @Query("updateTime") final long updateTime);

	@GET("/fetch_building_json")
	FetchBuildingsResponse fetchBuildings(@Query("venue") final long venueId, @Query("updateTime") final long updateTime);

	/**
	 * Each hashValues entry becomes an extra query parameter next to the fixed includeHashValues
	 * and version ones.
	 */
	@GET("/fetch_localization_json?includeHashValues=1&version=2")
	FetchLocalizationResponse fetchLocalization(@Query("venue") long venueId, @QueryMap Map<String, String> hashValues);

	@GET("/fetch_menu_json")
	FetchMenusResponse fetchMenus(@Query("venue") final long venueId, @Query("updateTime") final long updateTime);

	@GET("/fetch_content_json")
	FetchContentResponse fetchContent(@Query("venue") final long venueId, @Query("catTime") final long catTime, @Query("dirTime") final long dirTime, @Query("coupTime") final long coupTime, @Query("mediaTime") final long mediaTime, @Query("noticeTime") final long noticeTime, @Query("tagTime") final long tagTime);

	@GET("/engine/location/{engineId}/{macAddress}/{sid}/")
	EngineDataResponse fetchLocatorData(@Path("engineId") final String engineId, @Path("macAddress") final String macAddress, @Path("sid") final String sid);

	/**
	 * Returns the raw Response, so the body is not parsed; the url goes in unescaped and may
	 * contain slashes.
	 */
	@GET("/{url}")
	Response fetchLocalDataCache(@Path(value = "url", encode = false) final String url);

	/**
	 * Uploads analytics as a multipart body and hands back the raw Response.
	 */
	@POST("/post_analytic_data?version=2")
	Response postAnalytics(@Body final MultipartTypedOutput results);
}
