/*
 * Contract for anything drawn onto a canvas that reports its bounds; EMPTY draws nothing and
 * returns one shared empty rectangle.
 */
package com.weltazo.wflibrary.map;

import android.graphics.Canvas;
import android.graphics.Rect;

public interface Overlay {

    Overlay EMPTY = new Overlay() {

        private final Rect bounds = new Rect();

        @Override
        public final void draw(Canvas canvas) {

        }

        @Override
        public final Rect getBounds() {
            return bounds;
        }
    };

    void draw(Canvas canvas);

    Rect getBounds();
}
