package com.weltazo.sdk;

/**
 * Provides static access to a build-time feature flag.
 */
public final class FeatureFlags
{

    /** the feature enabled state. */
    public final static boolean enabled;

    /**
     * Static constructor for initialize the flags
     */
    static
    {
        // Set once at class load. parseBoolean yields true only for "true" in any letter case.
        enabled = Boolean.parseBoolean("true");
    }

}
