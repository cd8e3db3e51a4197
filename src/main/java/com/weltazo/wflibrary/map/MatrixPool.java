/*
 * Pools android Matrix objects; reset returns a reused matrix to identity before it is handed out.
 */
package com.weltazo.wflibrary.map;

import android.graphics.Matrix;

final class MatrixPool extends ObjectPool<Matrix> {

    @Override
    protected Matrix createInstance() {
        return new Matrix();
    }

    @Override
    public void resetInstance(Matrix matrix) {
        matrix.reset();
    }

}
