/*
 * Holds five process-wide settings in static fields behind plain getters and setters, so a value
 * set by any caller is what every later get returns. Fields start at 1.4, 3, 3 and 1, and label
 * starts as null.
 */
package com.weltazo.sdk;

/**
 * Utility class to store the values for runtime configuration.
 */
public final class RuntimeConfig {

    /**
     * Stays null until setLabel is called, so getLabel can return null.
     */
    private static String label;

    private static double ratio = 1.4;

    private static int count = 3;

    private static int limit = 3;

    private static int level = 1;

    public static String getLabel() {
        return label;
    }

    public static void setLabel(final String label) {
        RuntimeConfig.label = label;
    }

    public static double getRatio() {
        return ratio;
    }

    public static void setRatio(final double ratio) {
        RuntimeConfig.ratio = ratio;
    }

    public static int getCount() {
        return count;
    }

    public static void setCount(final int count) {
        RuntimeConfig.count = count;
    }

    public static int getLimit() {
        return limit;
    }

    public static void setLimit(final int limit) {
        RuntimeConfig.limit = limit;
    }

    public static int getLevel() {
        return level;
    }

    public static void setLevel(final int level) {
        RuntimeConfig.level = level;
    }
}
