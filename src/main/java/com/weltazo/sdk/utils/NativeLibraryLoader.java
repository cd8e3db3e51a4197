package com.weltazo.sdk.utils;

import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Native library load helper
 *
 */
public final class NativeLibraryLoader {
    private static final String logTag = NativeLibraryLoader.class.getSimpleName();

    private NativeLibraryLoader() {
        throw new UnsupportedOperationException("Can't be instantiated");
    }

    /**
     * Load native library, checking for arch based ones, for example armv7
     *
     * @param libName name of the lib for load, in case for libmylib.so should be named "mylib"
     */
    public static void loadNativeLibrary(String libName) {
        String best = libName;
        // API 21+ checks the whole SUPPORTED_ABIS list, while older versions check CPU_ABI only.
        // Any device listing armeabi-v7a gets the suffixed build, e.g. "mylib" loads
        // libmylib_armv7.so.
        if ((Build.VERSION.SDK_INT >= 21 ? new HashSet<>(Arrays.asList(Build.SUPPORTED_ABIS)).contains("armeabi-v7a") : Build.CPU_ABI.equals("armeabi-v7a"))) {
            best = libName + "_armv7";
        }

        Log.d(logTag, "Loading native library: " + best);
        // There is no fallback to the plain name. A missing library throws UnsatisfiedLinkError.
        System.loadLibrary(best);
    }
}
