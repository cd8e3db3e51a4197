/*
 * Gson target for the locator server's init call, holding a trace switch and the location models
 * as InitLocationState.Locator entries.
 */
package com.weltazo.sdk.internal.api;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.weltazo.sdk.InitLocationState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Keep
class GetServerLocatorStateResponse {
	@SerializedName("trace")
	private boolean trace;

	@SerializedName("location_models")
	private ArrayList<InitLocationState.Locator> locationModels;

	public boolean isTrace() {
		return trace;
	}

	public List<InitLocationState.Locator> getLocationModels() {
		// A null list becomes an immutable empty list.
		return locationModels == null ? Collections.<InitLocationState.Locator>emptyList() : locationModels;
	}


}
