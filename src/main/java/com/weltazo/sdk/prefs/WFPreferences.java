package com.weltazo.sdk.prefs;

import android.support.annotation.Keep;

/**
 * SDK preferences
 *
 */
@Keep
public final class WFPreferences {
    /**
     * Preference key for logging status.
     */
    @Keep
    public static final String PREF_LOGGING = "weltazo:logging";

    /**
     * Preference key for using user checked logging or general one.
     */
    @Keep
    public static final String PREF_USER_ENABLED_LOGGING = "weltazo:user_enabled_logging";

    /**
     * Preference key for excluded portal types.
     */
    @Keep
    public static final String PORTAL_TYPE_PREFERENCE = "excluded_portal_types";

    /**
     * Preference key for last scanning time.
     */
    @Keep
    public static final String PREF_SCAN_TIME = "weltazo:scan_time";

    /**
     * Preference key for scan period.
     */
    @Keep
    public static final String SCAN_PERIOD = "scan_period";

    /**
     * Preference key for saved map view.
     */
    @Keep
    public static final String PREF_MAP_VIEW = "weltazo:map_view";

    /**
     * Preference key for map animation.
     */
    @Keep
    public static final String PREF_MAP_ANIMATION = "weltazo:map_animation";

    /**
     * Preference key for allow locating status.
     */
    @Keep
    public static final String PREF_PERMIT_LOCATING = "weltazo:permit_locating";

    /**
     * Preference key for measurement units.
     */
    @Keep
    public static final String UNITS_SETTING = "units";
}
