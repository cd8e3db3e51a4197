/*
 * Supplies ObjectPool with new RectF objects, and clears returned ones to empty rectangles through
 * setEmpty.
 */
package com.weltazo.wflibrary.map;

import android.graphics.RectF;

final class RectFPool extends ObjectPool<RectF> {

    RectFPool() {
        super();
    }

    @Override
    protected final RectF createInstance() {
        return new RectF();
    }

    @Override
    public final void resetInstance(RectF object) {
        object.setEmpty();
    }
}
