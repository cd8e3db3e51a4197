package com.weltazo.sdk.internal.api;

import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.QueryMap;

/**
 * AnyRestService's call, typed to SessionResponse; declared here because Retrofit 1.9 rejects
 * service interfaces that extend other interfaces.
 */
interface SessionService {
	@GET("/{path}")
	SessionResponse execute(@Path(value = "path", encode = false) final String path, @QueryMap final Map<String, String> queryMap);
}
