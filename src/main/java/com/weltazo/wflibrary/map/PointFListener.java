/*
 * Callback handed a center point, which MapTransform converts to map coordinates in place.
 */
package com.weltazo.wflibrary.map;

import android.graphics.PointF;

interface PointFListener {
    void onCenterChanged(PointF point);
}
