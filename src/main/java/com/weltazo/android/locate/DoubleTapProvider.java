/*
 * Turns map taps into location fixes. Each tap is matched to the closest database cell on its map;
 * when a cell is found, the tap becomes a fix with probability 1, which is stored and published to
 * every registered consumer. The stored fix answers getLastResult until clearLastResult resets it
 * to LocationEntity.NULL.
 */
package com.weltazo.android.locate;

import android.graphics.Point;
import android.util.Log;

import com.weltazo.sdk.FeatureFlags;
import com.weltazo.wflibrary.database.Database;

public class DoubleTapProvider extends LocationProvider implements DoubleTapConsumer {
    private static final String LOG_TAG;

    static {
        LOG_TAG = DoubleTapProvider.class.getSimpleName();
    }

    /**
     * Package-private so GatedDoubleTapProvider can replay it to new consumers.
     */
    LocationEntity lastEntity;

    @Override
    public void consume(final TapEvent tapEvent) {
        this.handleTap(tapEvent);
    }

    @Override
    public LocationEntity getLastResult() {
        return this.lastEntity;
    }

    private DoubleTapProvider(final LocationEntity lastEntity) {
        // Built with no context and no initial state.
        super(null, null);
        this.lastEntity = LocationEntity.NULL;
        this.lastEntity = lastEntity;
    }

    public DoubleTapProvider() {
        this(LocationEntity.NULL);
    }

    @Override
    public boolean isSmartProvider() {
        return false;
    }

    public void handleTap(final TapEvent tapEvent) {
        final Point point = tapEvent.point;
        final long closestCell = Database.getClosestCell(point.x, point.y, tapEvent.mapId);
        // Only a positive cell id counts as a match; otherwise nothing is published and the
        // previous fix is kept.
        if (closestCell > 0L) {
            if (FeatureFlags.enabled) {
                Log.d(LOG_TAG, "Create new double tap location: closestCell = " + closestCell);
                Log.d(LOG_TAG, "mapId = " + tapEvent.mapId);
                Log.d(LOG_TAG, "x = " + point.x);
                Log.d(LOG_TAG, "y = " + point.y);
            }
            // The fix uses the tap's own x and y, not the cell's position, and sets both totals to
            // 0.
            this.lastEntity = new LocationEntity(closestCell, point.x, point.y, 1.0f, tapEvent.mapId, 0.0f, 0.0f);
            if (FeatureFlags.enabled) {
                Log.d(LOG_TAG, "number of consumers = " + this.size());
            }
            this.publishToAll(this.lastEntity);
        }
    }

    @Override
    public void clearLastResult() {
        this.lastEntity = LocationEntity.NULL;
    }
}
