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
        if (closestCell > 0L) {
            if (FeatureFlags.enabled) {
                final String tag = DoubleTapProvider.LOG_TAG;
                final StringBuilder message = new StringBuilder("Create new double tap location: closestCell = ").append(closestCell);
                Log.d(tag, message.toString());
                final String tag2 = DoubleTapProvider.LOG_TAG;
                final StringBuilder message2 = new StringBuilder("mapId = ").append(tapEvent.mapId);
                Log.d(tag2, message2.toString());
                final String tag3 = DoubleTapProvider.LOG_TAG;
                final StringBuilder message3 = new StringBuilder("x = ").append(point.x);
                Log.d(tag3, message3.toString());
                final String tag4 = DoubleTapProvider.LOG_TAG;
                final StringBuilder message4 = new StringBuilder("y = ").append(point.y);
                Log.d(tag4, message4.toString());
            }
            this.lastEntity = new LocationEntity(closestCell, point.x, point.y, 1.0f, tapEvent.mapId, 0.0f, 0.0f);
            if (FeatureFlags.enabled) {
                final String tag5 = DoubleTapProvider.LOG_TAG;
                final StringBuilder message5 = new StringBuilder("number of consumers = ");
                message5.append(this.size());
                Log.d(tag5, message5.toString());
            }
            this.publishToAll(this.lastEntity);
        }
    }

    @Override
    public void clearLastResult() {
        this.lastEntity = LocationEntity.NULL;
    }
}
