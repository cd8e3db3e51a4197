/*
 * Supplies a single integer point from whatever object implements it.
 */
package com.weltazo.wflibrary.map;

import android.graphics.Point;

public interface PointProvider {
    Point getPoint();
}
