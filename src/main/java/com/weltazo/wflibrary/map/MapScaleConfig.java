/*
 * Holds the zoom limits for the map as one shared instance. loadConfig derives the base scales
 * from the display density and reads optional venue zoom settings; updateFitScale later derives
 * the scale that fits the map into the view and raises the minimum to match. Both depend on
 * density, so loadConfig must run first.
 */
package com.weltazo.wflibrary.map;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.weltazo.sdk.FeatureFlags;
import com.weltazo.wflibrary.content.VenueEntity;

import java.util.Map;

public class MapScaleConfig {
    private static final String TAG = MapScaleConfig.class.getSimpleName();
    private static MapScaleConfig instance;
    float minScale;
    float fitScale;
    float defaultZoom;

    float halfDp;
    float oneDp;
    float viewWidth;
    float viewHeight;
    float mapWidth;
    float mapHeight;
    private float maxScale;
    private boolean hasConfig = false;
    private float density;
    private float quarterDp;
    private float maxZoom;

    private MapScaleConfig() { }

    /**
     * Creates the instance on the first call and returns the same one on every later call.
     */
    public static MapScaleConfig getInstance() {
        if (instance == null) {
            instance = new MapScaleConfig();
        }

        return instance;
    }

    public final void loadConfig(Context context, VenueEntity venue) {
        DisplayMetrics metrics = new DisplayMetrics();
        DisplayCompat.getDisplay(context).getMetrics(metrics);
        // Every scale below is a fraction of 1024 times density; at density 2.0, minScale is
        // 0.125, quarterDp 0.5, halfDp 1.0, oneDp 2.0 and maxScale 3.98.
        density = metrics.density;
        // 64 => 0.0625f ~ 1/16f
        minScale = 64 / 1024f * density;
        maxScale = 1.99f * density;
        // 256 => 0.25f
        quarterDp = 256 / 1024f * density;
        // 512 => 0.5f
        halfDp = 512 / 1024f * density;
        // 1024 => 1f
        oneDp = 1024 / 1024f * density;

        // reset previous config
        maxZoom = 0;
        // The view and map sizes are zeroed here too, so updateFitScale does nothing until all
        // four are set again for the new venue.
        defaultZoom = 0;
        fitScale = 0;
        mapHeight = 0;
        mapWidth = 0;
        viewWidth = 0;
        viewHeight = 0;

        Map<String, String> config = venue.getConfig();
        if (config != null) {
            String zoomValue = config.get("mapview_max_zoom");

            if (zoomValue != null) {
                // Config values are percentages of density: "150" at density 2.0 gives 1.5 × 2.0 =
                // 3.0. A value that is not a number makes Float.valueOf throw
                // NumberFormatException.
                float val = Float.valueOf(zoomValue);
                maxZoom = val / 100 * density;
            }

            zoomValue = config.get("mapview_default_zoom");

            if (zoomValue != null) {
                float val = Float.valueOf(zoomValue);
                defaultZoom = val / 100 * density;
            }

            hasConfig = true;

            if (FeatureFlags.enabled) {
                Log.d(TAG, "Map config: ");
                Log.d(TAG, "- density = " + density);
                Log.d(TAG, "- min scale = " + minScale);
                Log.d(TAG, "- max scale = " + maxScale);
            }
        }
    }

    final void updateFitScale() {
        // A zero size would divide by zero or give a zero scale, so fitScale and minScale keep
        // their old values until every size is known.
        if (viewWidth == 0 || viewHeight == 0 || mapWidth == 0 || mapHeight == 0) {
            return;
        }

        // Example: a 1080×1920 view and a 2000×1000 map give scaleX 0.54 and scaleY 1.92, so
        // fitScale is 0.54; at density 2.0, minScale becomes max(0.125, 0.27) = 0.27.
        float scaleX = viewWidth / mapWidth;
        float scaleY = viewHeight / mapHeight;

        // Зум по меньшей дименшен
        fitScale = Math.min(scaleX, scaleY);

        // Минимальный зум: половина fitScale, но не меньше базового
        minScale = Math.max(64 / 1024f * density, fitScale / 2f);
    }

    public final float getMaxZoom() {
        // A configured maximum of 0, meaning unset or zero in the venue config, falls back to the
        // density-based maxScale.
        return (maxZoom != 0) ? maxZoom : maxScale;
    }
}
