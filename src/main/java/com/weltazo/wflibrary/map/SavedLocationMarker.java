package com.weltazo.wflibrary.map;

import android.content.Context;
import android.graphics.Point;

import com.weltazo.sdk.SdkResources;

/**
 * Saved-location icon drawn at the given point. locationId is the id of the map it was saved on.
 */
public final class SavedLocationMarker extends BitmapOverlay {

    public final long locationId;

    public SavedLocationMarker(Context context, long locationId, Point point) {
        super(context, SdkResources.drawable.ic_marker_saved_location);
        this.locationId = locationId;
        this.setPosition(point);
    }
}
