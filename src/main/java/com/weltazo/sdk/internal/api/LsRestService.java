/*
 * Retrofit binding for the locator server's init endpoint, returning
 * GetServerLocatorStateResponse.
 */
package com.weltazo.sdk.internal.api;

import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Path;

interface LsRestService {
	/**
	 * The MAC address goes in unescaped, and apiVersion is sent as a header.
	 */
	@GET("/init/{macAddress}/{venue}/{building}/")
	public GetServerLocatorStateResponse getServerLocatorState(@Path(value = "macAddress", encode = false) final String macAddress, @Path("venue") final long venue, @Path("building") final long buildingId, @Header("api-version") final String apiVersion);
}
