package com.weltazo.sdk.utils;

import android.graphics.Matrix;
import android.support.annotation.Size;

/**
 * Math utilities
 *
 */
public final class MatrixUtils {
    public static float getScale(@Size(9) float[] m) {
        // Length of the first column. E.g. a 90° rotation at scale 2 has scaleX 0 and skewY 2,
        // giving 2.
        return (float) Math.sqrt(m[Matrix.MSCALE_X] * m[Matrix.MSCALE_X] + m[Matrix.MSKEW_Y] * m[Matrix.MSKEW_Y]);
    }

    public static float getRotationDegrees(@Size(9) float[] m) {
        // atan2 gives a result between -180 and 180 degrees.
        return (float) Math.toDegrees(Math.atan2(m[Matrix.MSKEW_X], m[Matrix.MSCALE_X]));
    }

    /**
     * Low pass filtering processes a value stream and allows low frequency components of the signal to pass
     * while attenuating higher frequencies.
     */
    public static final class LowPassFilter {
        public final float smoothingFactor = 0.25f;
        public final int order = 2;
        public float[] inputValues;
        public float[] previousValues;
        public float[] filteredValues;
    }
}
