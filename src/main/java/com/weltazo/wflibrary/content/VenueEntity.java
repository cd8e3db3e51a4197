/*
 * Holds one venue's data, parsed by Gson from the annotated keys or assembled by the nested
 * Builder, whose build() copies its working entity. Identity rests on venueId alone in equals and
 * hashCode. getVenueLogo turns a stored logo name into a full URL from the server venue address in
 * the ServiceProvider options.
 */
package com.weltazo.wflibrary.content;

import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.wflibrary.analytics.AnalyticsCmsObject;

import java.io.Serializable;
import java.util.Map;

/**
 * Entity for the Venue
 */
@Keep
public final class VenueEntity implements AnalyticsCmsObject, WFVenue, Serializable {
    private static final String LOG_TAG = VenueEntity.class.getSimpleName();
    /**
     * Key name constants for other code; nothing in this class reads them.
     */
    public static final String KEY_BLE_SCAN_LENGTH = "ble_scan_length";
    public static final String KEY_BLE_LOCATOR_WINDOW = "ble_locator_window";
    public static final String KEY_WIFI_LOCATOR_WINDOW = "wifi_locator_window";
    public static final String KEY_MAPVIEW_ENABLE_HEADING = "mapview_enable_heading";

    @SerializedName("venue_id")
    public long venueId;
    @SerializedName("v_type_id")
    private long venueType;
    @SerializedName("name")
    public String name;
    @SerializedName("address")
    public String address;
    @SerializedName("latitude")
    public double latitude;
    @SerializedName("longitude")
    public double longitude;
    @SerializedName("logo")
    public String venueLogo;
    @SerializedName("eyeshot_distance")
    private long eyeshotDistance;
    @SerializedName("browsable")
    private long browsable;
    @SerializedName("base_url")
    public String baseURL;
    @SerializedName("cms_version")
    public int cmsVersion;
    @SerializedName("icon_url")
    public String iconUrl;

    /**
     * Null when the parsed venue has no config object, so callers of getConfig must check for it.
     */
    @SerializedName("config")
    @Nullable
    public Map<String, String> config;

    public static final VenueEntity NULL = new VenueEntity();

    private VenueEntity() {
    }

    /**
     * config is assigned by reference, so the built venue and the builder's entity share one map.
     */
    private VenueEntity(VenueEntity other) {
        venueId = other.venueId;
        name = other.name;
        address = other.address;
        latitude = other.latitude;
        longitude = other.longitude;
        venueLogo = other.venueLogo;
        baseURL = other.baseURL;
        cmsVersion = other.cmsVersion;
        iconUrl = other.iconUrl;
        config = other.config;
    }

    @Override
    public final long getId() {
        return venueId;
    }

    public final String getName() {
        return name;
    }

    public final String getAddress() {
        return address;
    }

    public final long getVenueType() {
        return venueType;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    public final long getEyeshotDistance() {
        return eyeshotDistance;
    }

    public final long getBrowsable() {
        return browsable;
    }

    @Nullable
    public final String getVenueLogo() {
        // A null or empty logo gives an empty string, and an http URL is kept as it is; otherwise,
        // venueId 7 and logo "a.png" give the server venue address plus "logos/7/a.png".
        String url = "";
        if (!TextUtils.isEmpty(venueLogo)) {
            boolean isLogoUrlHttpUrl = UrlUtils.isHttpUrl(venueLogo);

            if (isLogoUrlHttpUrl) {
                url = venueLogo;
            } else {
                url = ServiceProvider.getOptions().getServerConfig().getVenue() + "logos/" + venueId + "/" + venueLogo;
            }
        }
        return url;
    }

    public final String getBaseURL() {
        return baseURL;
    }

    public final int getCmsVersion() {
        return cmsVersion;
    }

    /**
     * Returns an empty string instead of null, so callers need no null check.
     */
    public final String getIconUrl() {
        return iconUrl != null ? iconUrl : "";
    }

    @Nullable
    public final Map<String, String> getConfig() {
        return config;
    }

    @Override
    public final boolean equals(Object other) {
        return other == this || (other instanceof VenueEntity && venueId == ((VenueEntity) other).venueId);
    }

    /**
     * Long.hashCode folds the high and low 32 bits together, and equal venue ids give equal
     * hashes, as equals requires.
     */
    @Override
    public final int hashCode() {
        return Long.valueOf(venueId).hashCode();
    }

    @SuppressWarnings("WeakerAccess")
    public final static class Builder {
        public final VenueEntity entity = new VenueEntity();

        /**
         * Defaults give venueId -1, zero coordinates and cmsVersion, and empty strings instead of
         * null; with no setters, callers assign the entity's public fields before build().
         */
        public Builder() {
            entity.venueId = -1;
            entity.name = "";
            entity.address = "";
            entity.latitude = 0.0;
            entity.longitude = 0.0;
            entity.venueLogo = "";
            entity.baseURL = "";
            entity.cmsVersion = 0;
            entity.iconUrl = "";
        }

        public final VenueEntity build() {
            return new VenueEntity(entity);
        }
    }
}
