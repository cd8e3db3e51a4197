/*
 * A mutable tap position and map id, starting at (0, 0) on map 0.
 */
package com.weltazo.android.locate;

import android.graphics.Point;

public final class TapEvent {
    public Point point;
    public long mapId;

    public TapEvent() {
        this.point = new Point();
        this.mapId = 0L;
    }
}
