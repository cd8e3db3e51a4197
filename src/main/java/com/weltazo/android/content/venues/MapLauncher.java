/*
 * Starts the map screen, optionally focused on a given map. The map's venue must match the venue
 * in the active location state, and the map id must be positive. When both hold, the state's map
 * and building ids are updated and the map entity is passed in the launch arguments. Otherwise the
 * activity opens with empty arguments, and a venue mismatch logs a warning.
 */
package com.weltazo.android.content.venues;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.weltazo.android.MapActivity;
import com.weltazo.android.locate.LocationEntity;
import com.weltazo.android.navigation.MapArguments;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.sdk.VenueLocationState;
import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.content.MapEntity;
import com.weltazo.wflibrary.database.Database;

public final class MapLauncher {
    private static final String TAG = MapLauncher.class.getSimpleName();

    private MapLauncher() {
    }

    public static void openMap(final Context context, final long mapId) {
        final MapArguments mapArguments = new MapArguments();

        // A zero or negative id skips the lookup entirely, so MapActivity starts without a map
        // entity.
        if (mapId > 0L) {
            final MapEntity map = Database.getMap(mapId);

            // Assumes the active state is a VenueLocationState; any other type fails the cast.
            final VenueLocationState locState = (VenueLocationState) Weltazo.getActiveState();
            if (locState.getVenueId() == map.getVenueId()) {
                locState.setMapId(map.getId());
                locState.setBuildingId(map.getBuildingId());

                mapArguments.mapEntity = map;
            } else {
                Log.w(TAG, "Fail to find map in current venue");
            }
        }

        final Intent mapIntent = new Intent(context, MapActivity.class);
        mapIntent.putExtras(mapArguments.toBundle());
        // With CLEAR_TOP, an existing MapActivity in the task is brought forward and the
        // activities above it are closed, rather than stacking a second copy.
        mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(mapIntent);
    }

    /**
     * Same flow as openMap, but the map id comes from the location provider's last result.
     */
    public static void openMapAtLastLocation(final Context context) {
        final LocationEntity loc = ServiceProvider.getLocationProvider().getLastResult();
        final MapArguments mapArguments = new MapArguments();

        if (loc.mapId > 0L) {
            final MapEntity map = Database.getMap(loc.mapId);

            final VenueLocationState locState = (VenueLocationState) Weltazo.getActiveState();
            if (locState.getVenueId() == map.getVenueId()) {
                locState.setMapId(map.getId());
                locState.setBuildingId(map.getBuildingId());

                mapArguments.mapEntity = map;
            } else {
                Log.w(TAG, "Fail to find map in current venue");
            }
        }

        final Intent mapIntent = new Intent(context, MapActivity.class);
        mapIntent.putExtras(mapArguments.toBundle());
        mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(mapIntent);
    }
}
