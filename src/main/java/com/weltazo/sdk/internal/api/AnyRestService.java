/*
 * Generic Retrofit interface for GET requests to any relative path, with the reply parsed into
 * type T either blocking or through a Callback. The path goes in unescaped, so it may span several
 * segments.
 */
package com.weltazo.sdk.internal.api;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.QueryMap;

interface AnyRestService<T> {
	@GET("/{path}")
	T execute(@Path(value = "path", encode = false) final String path, @QueryMap final Map<String, String> queryMap);

	@GET("/{path}")
	void executeAsync(@Path(value = "path", encode = false) final String path, @QueryMap final Map<String, String> queryMap, final Callback<T> callback);
}
