/*
 * Sets up the SDK through InitializationController and, once initialization has finished, asks the
 * TileManager to show every map stored for the active venue. initialize passes two null arguments
 * and the BLE assets scan provider to the superclass and returns its int result, and reset only
 * defers to the superclass. The class also holds a fixed range pair and a set of preset two-value
 * arrays as static constants.
 */
package com.weltazo.android;

import android.content.Context;

import com.weltazo.lib.InitializationController;
import com.weltazo.sdk.SdkOptions;
import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.content.MapEntity;
import com.weltazo.wflibrary.database.Database;
import com.weltazo.wflibrary.tiler.TileManager;

public class AppInitializer extends InitializationController {

    private static final String TAG = AppInitializer.class.getSimpleName();

    private static final double[] defaultRange = {20, 30};

    public AppInitializer(Context context) {
        super(context);
    }

    @Override
    public int initialize() {
        Context context = getContext();
        return super.initialize(null, null,
            SdkOptions.ScanProviderType.BLE_ASSETS_PROVIDER);
    }

    @Override
    public void onPostInitialize() {
        super.onPostInitialize();

        // Calls super first, then looks up every map of the active venue and passes each map id to
        // TileManager.showMap; an empty list of maps shows nothing.
        for (MapEntity map : Database.getAllMapsInVenue(Weltazo.getActiveState().getVenueId())) {
            TileManager.getInstance().showMap(getContext(), map.getId());
        }

    }

    private static final double[] presetLocation1 = {41.6569600, -91.5478700};

    private static final double[] presetLocation2 = {49.1946100, -123.1804000};
    private static final double[] presetLocation3 = {48.4638200, -123.3121000};
    private static final double[] presetLocation4 = {42.347951, -71.082101};
    private static final double[] presetLocation5 = {48.419639, -123.367624};
    private static final double[] presetLocation6 = {36.1310000, -115.1520000};
    private static final double[] presetLocation7 = {48.4480600, -123.3234000};
    private static final double[] presetLocation8 = {48.4936900, -123.4114000};
    private static final double[] presetLocation9 = {37.4112700, -122.0196000};
    private static final double[] presetLocation10 = {50.4707000, 30.4776800};
    private static final double[] presetLocation11 = {32.7320900, -117.1473000};
    private static final double[] presetLocation12 = {32.8782500, -117.2250000};
    private static final double[] presetLocation13 = {35.7093200, 139.7416000};
    private static final double[] presetLocation14 = {35.6420400, 139.7499000};
    private static final double[] presetLocation15 = {49.2630400, -123.2484000};
    private static final double[] presetLocation16 = {53.465868, -2.348242};
    private static final double[] presetLocation17 = {36.004709, -78.9371741};
    /**
     * Aliases presetLocation17: both names point to one array object, so a change to an element
     * through either name is seen through both.
     */
    private static final double[] presetLocation18 = presetLocation17;

    @Override
    public void reset() {
        super.reset();
    }
}
