/*
 * Holds the Gson-mapped initialization state for a venue position. It adds a trace flag, a list of
 * locators, an init-overridden flag and a cell id to the venue, building and map ids. Each Locator
 * describes one location source: its engine id, init URL, refresh value, whether Wi-Fi or BLE is
 * required, and its provider type.
 */
package com.weltazo.sdk;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Keep
public class InitLocationState extends VenueLocationState {

    @SerializedName("trace")
    private boolean trace;
    @SerializedName("locators")
    private final List<Locator> locators;
    @SerializedName("init_overridden")
    private boolean initOverridden;

    @SerializedName("cell_id")
    private long cellId = 0;

    /**
     * initOverridden is assigned twice, and the parameter value is the one kept. The locator list
     * starts empty and tracing starts off.
     */
    public InitLocationState(long venueId, long buildingId, long mapId, long cellId, boolean initOverridden) {
        super(venueId, buildingId, mapId);
        locators = new ArrayList<>();
        trace = false;
        this.initOverridden = false;
        this.cellId = cellId;
        this.initOverridden = initOverridden;
    }

    public long getCellId() {
        return cellId;
    }

    public boolean isTraceEnabled() {
        return trace;
    }

    @Keep
    public static class Locator implements Serializable {

        /**
         * With no SerializedName, this field, refresh and sid are read from JSON keys equal to
         * their Java names.
         */
        public String macAddress;

        @SerializedName("engine_id")
        public String engineID;

        @SerializedName("init_url")
        public String initURL;

        public long refresh;

        @SerializedName("wifi_required")
        public boolean wifiRequired;
        @SerializedName("ble_required")
        public boolean bleRequired;
        public String sid;
        @SerializedName("type")
        public SdkOptions.LocationProviderType type;

        /**
         * Required-hardware flags start false, so only JSON or the caller can set them.
         */
        public Locator(SdkOptions.LocationProviderType locationProviderType) {
            wifiRequired = false;
            bleRequired = false;
            type = locationProviderType;
        }
    }

    /**
     * Returns the live list, so additions made by the caller change this state.
     */
    public List<Locator> getLocators() {
        return locators;
    }

    public void setTraceEnabled(boolean trace) {
        this.trace = trace;
    }

    public boolean isInitOverridden() {
        return initOverridden;
    }
}
