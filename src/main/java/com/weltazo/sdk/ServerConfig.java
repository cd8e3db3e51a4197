/*
 * Each constant holds five base URLs: main API, map tiles, venues, content and webview. Directions
 * use the Google Maps base for every constant except LOCAL. LOCAL stores only nulls, so each of
 * its getters reads the weltazo.server system property at call time, and later changes to the
 * property take effect.
 */
package com.weltazo.sdk;

import android.support.annotation.Keep;

/**
 * SDK server config. Defines base URLs for:
 * PROD - production server
 * STAGING - staging server
 * SANDBOX - sandbox server
 * DEV - dev server
 */
@Keep
public enum ServerConfig {
    PROD(
            "https://api.venue-sdk.example/lbs_api_wrapv1/",
            "https://tiles.venue-sdk.example/w_map_tiles/",
            "https://venues.venue-sdk.example/",
            "https://content.venue-sdk.example/",
            "https://api.venue-sdk.example/lbs_api_wrapv1/"
    ),
    STAGING(
            "https://staging-api.venue-sdk.example/lbs_api_wrapv1/",
            "https://tiles.venue-sdk.example/w_map_tiles/",
            "https://venues.venue-sdk.example/",
            "https://content.venue-sdk.example/",
            "https://staging-api.venue-sdk.example/lbs_api_wrapv1/"
    ),
    DEV(
            "https://dev-api.venue-sdk.example/lbs_api_wrapv1/",
            "https://dev-assets.venue-sdk.example/w_map_tiles/",
            "https://dev-assets.venue-sdk.example/",
            "https://dev-assets.venue-sdk.example/",
            "https://dev-api.venue-sdk.example/lbs_api_wrapv1/"
    ),
    SANDBOX(
            "https://sandbox-api.venue-sdk.example/lbs_api_wrapv1/",
            "https://tiles.venue-sdk.example/w_map_tiles/",
            "https://venues.venue-sdk.example/",
            "https://content.venue-sdk.example/",
            "https://sandbox-api.venue-sdk.example/lbs_api_wrapv1/"
    ),
    /**
     * The server whose base URL (ending in "/") the system property {@link #SERVER_PROPERTY} holds,
     * e.g. the venue server stand-in in stubs/; every base, directions included, lies under it.
     */
    LOCAL(null, null, null, null, null);

    public static final String SERVER_PROPERTY = "weltazo.server";

    /**
     * Null only in LOCAL, where the getters fall back to the system property.
     */
    private final String main;
    private final String tile;
    private final String venue;
    private final String content;
    private final String webview;

    ServerConfig(String main, String tile, String venue, String content, String webview) {
        this.main = main;
        this.tile = tile;
        this.venue = venue;
        this.content = content;
        this.webview = webview;
    }

    public final String getMain() {
        // For LOCAL this returns the raw property value, or null if the property is unset.
        return main != null ? main : System.getProperty(SERVER_PROPERTY);
    }

    public final String getTile() {
        // For LOCAL the tiles path is appended to the property. A base B that ends in "/" gives B
        // + "w_map_tiles/".
        return tile != null ? tile : System.getProperty(SERVER_PROPERTY) + "w_map_tiles/";
    }

    public final String getVenue() {
        return venue != null ? venue : System.getProperty(SERVER_PROPERTY);
    }

    public final String getContent() {
        return content != null ? content : System.getProperty(SERVER_PROPERTY);
    }

    public final String getDirections() {
        // For LOCAL, "maps" is appended directly, so the property must end in "/" to form a path
        // segment.
        return this == LOCAL ? System.getProperty(SERVER_PROPERTY) + "maps" : "https://maps.googleapis.com/maps";
    }

    public final String getWebview() {
        return webview != null ? webview : System.getProperty(SERVER_PROPERTY);
    }
}
