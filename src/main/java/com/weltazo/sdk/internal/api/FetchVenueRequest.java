/*
 * Builds the form-encoded body of a venue lookup from a scan result, turning each DeviceRssi into
 * one numbered key=value pair.
 */
package com.weltazo.sdk.internal.api;

import android.support.annotation.Keep;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.weltazo.wflibrary.scan.DeviceRssi;

import java.util.List;

import retrofit.mime.TypedString;

@Keep
class FetchVenueRequest extends TypedString {
	private static final String TAG = FetchVenueRequest.class.getSimpleName();

	public FetchVenueRequest(List<DeviceRssi> scanResult) {
		super(getBody(scanResult));
	}

	/**
	 * Replaces TypedString's plain-text type so the body is sent as a form.
	 */
	@Override
	public String mimeType() {
		return "application/x-www-form-urlencoded";
	}

	private static String getBody(List<DeviceRssi> scanResult) {
		// we're going to have to count the number of uid's and bssid's as they are separated.
		int uidCount = 0;
		int bssidCount = 0;
		StringBuilder result = new StringBuilder();
		// Example: ids WIF-a, b1 and WIF-c give uid0=…&bssid0=…&uid1=…, where each value is that
		// device's toString(); an empty list yields an empty body.
		for (DeviceRssi d : scanResult) {
			if (result.length() > 0) {
				result.append("&");
			}

			// An id containing WIF- takes the uid series and every other id takes the bssid
			// series, each counted from 0.
			if (d.deviceId.contains("WIF-")) {
				result.append("uid").append(uidCount);
				uidCount++;
			} else {
				result.append("bssid").append(bssidCount);
				bssidCount++;
			}

			result.append("=").append(d.toString());
		}
		Log.d(TAG, result.toString());
		return result.toString();
	}

	public enum LimitTo {
		@SerializedName("all")
		ALL,

		@SerializedName("cms2")
		CMS2
	}
}
