/*
 * Retrofit binding for a Directions JSON request, returning the parsed GoogleDirectionsResponse.
 */
package com.weltazo.sdk.internal.api;

import retrofit.http.GET;
import retrofit.http.Query;

interface DirectionsRestService {
	/**
	 * sensor=false is fixed in the path, and each argument becomes a query parameter.
	 */
	@GET("/api/directions/json?sensor=false")
	public GoogleDirectionsResponse getGoogleDirections(@Query("mode") final String mode, @Query("origin") final String origin, @Query("destination") String destination, @Query("waypoints") String waypoints);
}
