package com.weltazo.wflibrary.map;

import android.graphics.RectF;

final class RectFPool extends ObjectPool {

    RectFPool() {
        // The byte is passed to ObjectPool as given.
        super((byte) 0);
    }

    @Override
    protected final Object createInstance() {
        return new RectF();
    }

    /**
     * Clears the rect to all zeros so a reused instance starts empty.
     */
    @Override
    public final void resetObject(Object object) {
        ((RectF)object).setEmpty();
    }
}
