/*
 * Rounds a float point to the nearest integer pixel, e.g. (2.5, -1.5) becomes (3, -1).
 */
package com.weltazo.wflibrary.map;

import android.graphics.Point;
import android.graphics.PointF;

final class PointConverter {
    public static Point toPoint(PointF pointF) {
        return new Point(Math.round(pointF.x), Math.round(pointF.y));
    }
}
