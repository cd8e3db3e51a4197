/*
 * Holds the SDK configuration and is mapped from JSON by Gson through the SerializedName keys. It
 * can be made with the no-arg constructor and chained setters, or with Builder, which copies its
 * fields through the private constructor. Defaults differ between the two paths: the no-arg
 * constructor starts showEyeshots true, while Builder starts it false. The nested enums map JSON
 * strings to scan and location provider types, and each parse method falls back to its own default
 * for an unknown string.
 */
package com.weltazo.sdk;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class SdkOptions {

    @SerializedName("debugging")
    private Boolean debugging;
    @SerializedName("server_config")
    private ServerConfig serverConfig;
    @SerializedName("location_provider_type")
    private LocationProviderType locationProviderType;
    @SerializedName("scan_provider_type")
    private ScanProviderType scanProviderType;
    @SerializedName("show_eyeshots")
    private boolean showEyeshots;
    @SerializedName("show_content")
    private boolean showContent;
    @SerializedName("scan_log_asset_path")
    private String scanLogAssetPath;

    /**
     * Gson uses this constructor when one exists, so keys missing from the JSON keep these values:
     * scan provider DUMB, and content and eyeshots shown.
     */
    public SdkOptions() {
        debugging = null;
        serverConfig = null;
        locationProviderType = null;
        scanProviderType = ScanProviderType.DUMB_PROVIDER;
        showContent = true;
        showEyeshots = true;
        scanLogAssetPath = null;
    }

    /**
     * Reads the builder without changing it, so one Builder can build several independent
     * instances.
     */
    private SdkOptions(Builder builder) {
        debugging = builder.debugging;
        serverConfig = builder.serverConfig;
        locationProviderType = builder.locationProviderType;
        scanProviderType = builder.scanProviderType;
        showContent = builder.showContent;
        scanLogAssetPath = builder.scanLogAssetPath;
        showEyeshots = builder.showEyeshots;
    }

    public boolean isShowEyeshots() {
        return showEyeshots;
    }

    /**
     * Unlike the other setters it returns void, so it cannot be chained.
     */
    public void setShowEyeshots(boolean showEyeshots) {
        this.showEyeshots = showEyeshots;
    }

    @Keep
    public static class Builder {

        private Boolean debugging;
        private ServerConfig serverConfig;
        private LocationProviderType locationProviderType;
        private ScanProviderType scanProviderType;
        private boolean showEyeshots;
        private boolean showContent;
        private boolean autoFollowMeOnInactiveEnabled;
        private String scanLogAssetPath;

        public Builder() {
            debugging = null;
            serverConfig = null;
            locationProviderType = null;
            scanProviderType = ScanProviderType.DUMB_PROVIDER;
            // False here, while the no-arg SdkOptions constructor defaults it to true.
            showEyeshots = false;
            showContent = true; // Default
            autoFollowMeOnInactiveEnabled = true; // Default
            scanLogAssetPath = null;
        }

        public Builder setDebugging(Boolean debugging) {
            this.debugging = debugging;
            return this;
        }

        public Builder setServerConfig(ServerConfig serverConfig) {
            this.serverConfig = serverConfig;
            return this;
        }

        public Builder setLocationProviderType(LocationProviderType locationProviderType) {
            this.locationProviderType = locationProviderType;
            return this;
        }

        public Builder setScanProviderType(ScanProviderType scanProviderType) {
            this.scanProviderType = scanProviderType;
            return this;
        }

        public Builder setShowEyeshots(boolean showEyeshots) {
            this.showEyeshots = showEyeshots;
            return this;
        }

        public Builder setShowContent(boolean showContent) {
            this.showContent = showContent;
            return this;
        }

        public Builder setAutoFollowMeOnInactiveEnabled(boolean autoFollowMeOnInactiveEnabled) {
            this.autoFollowMeOnInactiveEnabled = autoFollowMeOnInactiveEnabled;
            return this;
        }

        public Builder setScanLogAssetPath(String scanLogAssetPath) {
            this.scanLogAssetPath = scanLogAssetPath;
            return this;
        }

        public SdkOptions build() {
            return new SdkOptions(this);
        }
    }

    @Keep
    public enum ScanProviderType {
        @SerializedName("DUMB")
        DUMB_PROVIDER("DUMB"),
        @SerializedName("WIFI_ASSETS")
        WIFI_ASSETS_PROVIDER("WIFI_ASSETS"),
        @SerializedName("WIFI_LOGGING")
        WIFI_LOGGING_PROVIDER("WIFI_LOGGING"),
        @SerializedName("MD_WIFI")
        WIFI_PROVIDER("MD_WIFI"),
        @SerializedName("MD_BLE")
        BLE_PROVIDER("MD_BLE"),
        @SerializedName("BLE_ASSETS")
        BLE_ASSETS_PROVIDER("BLE_ASSETS"),
        @SerializedName("BLE_LOGGING")
        BLE_LOGGING_PROVIDER("BLE_LOGGING"),
        @SerializedName("BLE_WIFI")
        BLE_WIFI_PROVIDER("BLE_WIFI");

        /**
         * Matches the SerializedName key of each constant, and parse looks it up by this string.
         */
        private final String type;

        ScanProviderType(String type) {
            this.type = type;
        }

        /**
         * The match is exact and case-sensitive. For example, "MD_BLE" gives BLE_PROVIDER, while
         * "md_ble" or null gives DUMB_PROVIDER.
         */
        public static ScanProviderType parse(String type) {
            for (ScanProviderType scanProviderType : ScanProviderType.values()) {
                if (scanProviderType.type.equals(type)) {
                    return scanProviderType;
                }
            }
            return DUMB_PROVIDER;
        }

    }

    @Keep
    public enum LocationProviderType {
        @SerializedName("DUMB")
        DUMB_PROVIDER("DUMB"),
        @SerializedName("ASSETS")
        ASSETS_PROVIDER("ASSETS"),
        @SerializedName("WIFI_LOGGING")
        WIFI_LOGGING_PROVIDER("WIFI_LOGGING"),
        @SerializedName("MD_WIFI")
        WIFI_PROVIDER("MD_WIFI"),
        @SerializedName("CISCO_MSE")
        CISCO_PROVIDER("CISCO_MSE"),
        @SerializedName("SELF_REPORTING")
        SELF_REPORTING_PROVIDER("SELF_REPORTING"),
        @SerializedName("MD_BLE")
        BLE_PROVIDER("MD_BLE"),
        @SerializedName("BLE_LOGGING")
        BLE_LOGGING_PROVIDER("BLE_LOGGING");

        private final String type;

        LocationProviderType(String type) {
            this.type = type;
        }

        /**
         * Unknown strings fall back to SELF_REPORTING_PROVIDER, not DUMB_PROVIDER. For example,
         * "BLE_ASSETS" exists only in ScanProviderType, so here it yields SELF_REPORTING_PROVIDER.
         */
        public static LocationProviderType parse(String type) {
            for (LocationProviderType locationProviderType : LocationProviderType.values()) {
                if (locationProviderType.type.equals(type)) {
                    return locationProviderType;
                }
            }
            return SELF_REPORTING_PROVIDER;
        }
    }

    /**
     * May return null when debugging was never set.
     */
    public Boolean isDebugging() {
        return debugging;
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    /**
     * Null unless it was set through a setter, the Builder or the JSON.
     */
    public LocationProviderType getLocationProviderType() {
        return locationProviderType;
    }

    public ScanProviderType getScanProviderType() {
        return scanProviderType;
    }

    public boolean isShowingContent() {
        return showContent;
    }

    public String getScanLogAssetPath() {
        return scanLogAssetPath;
    }

    /**
     * The setters change this instance in place and return it for chaining.
     */
    public SdkOptions setServerConfig(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
        return this;
    }

    public SdkOptions setLocationProviderType(LocationProviderType locationProviderType) {
        this.locationProviderType = locationProviderType;
        return this;
    }

    public SdkOptions setScanProviderType(ScanProviderType scanProviderType) {
        this.scanProviderType = scanProviderType;
        return this;
    }

    public SdkOptions setShowContent(boolean showContent) {
        this.showContent = showContent;
        return this;
    }

    public SdkOptions setScanLogAssetPath(String scanLogAssetPath) {
        this.scanLogAssetPath = scanLogAssetPath;
        return this;
    }
}
