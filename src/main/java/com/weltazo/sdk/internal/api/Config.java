/*
 * Holds the tuning values that the init response carries under its config key. Gson fills the
 * fields by reflection, and plain getters and setters read or override them afterwards.
 */
package com.weltazo.sdk.internal.api;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class Config {

	/**
	 * Declared as a double, unlike the three int values, so a fractional scan length survives
	 * parsing.
	 */
	@SuppressWarnings("unused")
	@SerializedName("ble_scan_length")
	private double bleScanLength;

	/**
	 * A key missing from the JSON leaves its field at zero.
	 */
	@SuppressWarnings("unused")
	@SerializedName("ble_locator_window")
	private int bleLocatorWindow;

	@SuppressWarnings("unused")
	@SerializedName("ble_num_initial_scans")
	private int bleNumInitialScans;

	@SuppressWarnings("unused")
	@SerializedName("wifi_locator_window")
	private int wifiLocatorWindow;

	public double getBleScanLength() {
		return bleScanLength;
	}

	public void setBleScanLength(double bleScanLength) {
		this.bleScanLength = bleScanLength;
	}

	public int getBleLocatorWindow() {
		return bleLocatorWindow;
	}

	public void setBleLocatorWindow(int bleLocatorWindow) {
		this.bleLocatorWindow = bleLocatorWindow;
	}

	public int getBleNumInitialScans() {
		return bleNumInitialScans;
	}

	public void setBleNumInitialScans(int bleNumInitialScans) {
		this.bleNumInitialScans = bleNumInitialScans;
	}

	public int getWifiLocatorWindow() {
		return wifiLocatorWindow;
	}

	public void setWifiLocatorWindow(int wifiLocatorWindow) {
		this.wifiLocatorWindow = wifiLocatorWindow;
	}
}
