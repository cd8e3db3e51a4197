package com.weltazo.sdk.utils;

import android.content.Context;
import android.location.Location;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.weltazo.sdk.SdkResources;
import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.content.VenueEntity;

import java.util.Locale;

/**
 * WeltaZo distance utilities.
 *
 */
@Keep
public final class WFDistanceUtils {

    /**
     * Metres per kilometre.
     */
    private static final int METRIC_KILO_BASE = 1000;
    /**
     * Feet per mile.
     */
    private static final int IMPERIAL_KILO_BASE = 5280;
    /**
     * Walking speed in metres per minute.
     */
    private static final float DISTANCE_PER_MINUTE = 50f;

    private WFDistanceUtils() {
        throw new UnsupportedOperationException("Can't be instantiated");
    }

    /**
     * Formats the distance number in metric or imperial.
     *
     * @param context the application context
     * @param distance distance number
     *
     * @return a string with the distance and its unit
     */
    public static String formatDistance(Context context, float distance) {
        // Two decimal digits by default.
        return formatDistance(context, distance, 2);
    }

    /**
     * Formats the distance number in metric or imperial.
     *
     * @param context the application context
     * @param distance distance number
     * @param decimalDigitsShown number of decimal digits after comma in kilometers or miles
     *
     * @return a string with the distance and its unit
     */
    public static String formatDistance(Context context, float distance, int decimalDigitsShown) {
        String result;
        if (Weltazo.getSettings().isMetricUnits()) {
            // Metric Units
            if (distance >= METRIC_KILO_BASE) {
                // Width 5 pads short values with spaces, e.g. 1500 m gives " 1.50". The decimal
                // separator follows the default locale.
                String valueFormatted = String.format(Locale.getDefault(), "%5." + decimalDigitsShown + "f", distance / METRIC_KILO_BASE);
                result = context.getString(SdkResources.string.wf_instruction_time_unit_km, valueFormatted);
            } else {
                // Below 1000 m, whole metres are shown truncated, e.g. 999.9 gives 999.
                result = context.getString(SdkResources.string.wf_instruction_time_unit_meters, Integer.toString((int) distance));
            }
        } else {
            // Imperial Units
            float feet = distance * 3.28f;
            // Metres become feet at 3.28 ft/m, e.g. 1610 m is 5280.8 ft, which crosses into miles
            // as " 1.00".
            if (feet >= IMPERIAL_KILO_BASE) {
                String valueFormatted = String.format(Locale.getDefault(), "%5." + decimalDigitsShown + "f", feet / IMPERIAL_KILO_BASE);
                result = context.getString(SdkResources.string.wf_instruction_time_unit_mile, valueFormatted);
            } else {
                result = context.getString(SdkResources.string.wf_instruction_time_unit_feet, Integer.toString((int) feet));
            }
        }

        return result;
    }

    /**
     * Create walk time estimate string based on distance provided.
     *
     * @param context Android context
     * @param distance estimated distance in meters
     *
     * @return string estimated walk time
     */
    @SuppressWarnings("ConstantConditions")
    public static String getWalkTimeEstimate(Context context, float distance) {
        // Truncated minutes, e.g. 120 m gives 2 and 49 m gives 0.
        int time = (int) (distance / DISTANCE_PER_MINUTE);
        String estimate;
        // Distance is checked before time, so zero or negative input gives the zero text rather
        // than "under a minute".
        if (distance <= 0) {
            estimate = context.getString(SdkResources.string.wf_instruction_time_zero);
        } else if (time <= 0) {
            estimate = context.getString(SdkResources.string.wf_instruction_time_under_minute);
        } else {
            estimate = context.getString(SdkResources.string.wf_instruction_time_over_minute, time);
        }
        return estimate;
    }

    /**
     * Calculate distance from current user location to venue.
     *
     * @param venueEntity venue entity
     * @param currentLocation current user location, may be null
     *
     * @return distance in meters, or -1 if current user location is null.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    public static float getDistanceToVenue(@NonNull VenueEntity venueEntity, @Nullable Location currentLocation) {
        float distance;
        // -1 marks a missing location. Real distances are never negative, so callers can test for
        // < 0.
        if (currentLocation != null) {
            // distanceBetween fills the array; with length 1 only the distance in metres is
            // written.
            float[] result = new float[1];
            Location.distanceBetween(
                    currentLocation.getLatitude(),
                    currentLocation.getLongitude(),
                    venueEntity.getLatitude(),
                    venueEntity.getLongitude(),
                    result);
            distance = result[0];
        } else {
            distance = -1f;
        }
        return distance;
    }
}
