/*
 * Retrofit bindings on the main server: init by weltazoId, and three POSTs to fetch_venue_json
 * that send scan results as a form body.
 */
package com.weltazo.sdk.internal.api;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

interface MainRestService {
	@GET("/init")
	public InitResponse init(@Query("weltazoId") final long weltazoId);

	/**
	 * This variant sends latitude and longitude as query parameters alongside the scan body.
	 */
	@POST("/fetch_venue_json")
	public FetchVenueResponse initVenue(@Query("phoneId") final String phoneId, @Query("weltazoId") final long weltazoId, @Query("latitude") final double latitude, @Query("longitude") final double longitude, @Query("limitTo") final FetchVenueRequest.LimitTo limitTo, @Body final FetchVenueRequest typedString);


	/**
	 * The same request without coordinates; initVenueNoLocationData below builds an identical
	 * request under another name.
	 */
	@POST("/fetch_venue_json")
	public FetchVenueResponse initVenue(@Query("phoneId") final String phoneId, @Query("weltazoId") final long weltazoId, @Query("limitTo") final FetchVenueRequest.LimitTo limitTo, @Body final FetchVenueRequest typedString);

	@POST("/fetch_venue_json")
	public FetchVenueResponse initVenueNoLocationData(@Query("phoneId") final String phoneId, @Query("weltazoId") final long weltazoId, @Query("limitTo") final FetchVenueRequest.LimitTo limitTo, @Body final FetchVenueRequest results);
}
