/*
 * Looks up the raw display size methods by reflection, only on API levels 11 through 16, and
 * fetches the default display from the window manager.
 */
package com.weltazo.wflibrary.map;

import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;

class DisplayCompat {

    static private final String TAG = DisplayCompat.class.getSimpleName();

    private static final Method rawWidthMethod;
    private static final Method rawHeightMethod;
    private static final Method rawSizeMethod;

    static {
        if (Build.VERSION.SDK_INT < 17 && Build.VERSION.SDK_INT >= 11) {
            Method sizeMethod = null;
            Method widthMethod = null;
            Method heightMethod = null;
            try {
                widthMethod = Display.class.getMethod("getRawWidth");
                heightMethod = Display.class.getMethod("getRawHeight");
            } catch (NoSuchMethodException e) {
                // If getRawWidth resolves but getRawHeight does not, the width method stays set
                // while the height method is null.
                heightMethod = null;
            }
            try {
                // The raw size lookup is tried on its own, so its absence leaves the width and
                // height results untouched.
                sizeMethod = Display.class.getMethod("getRawSize");
            } catch (NoSuchMethodException e) {
            }
            rawWidthMethod = widthMethod;
            rawHeightMethod = heightMethod;
            rawSizeMethod = sizeMethod;
        } else {
            rawWidthMethod = null;
            rawHeightMethod = null;
            rawSizeMethod = null;
        }
    }

    public static Display getDisplay(Context context) {
        // "window" is the window service name, so the cast to WindowManager holds.
        WindowManager windowManager = (WindowManager) context.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        return display;
    }
}
