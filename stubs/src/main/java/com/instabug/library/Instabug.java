// Stand-in for the Instabug bug-report SDK: a report request is written to the log.
package com.instabug.library;

import android.util.Log;

public final class Instabug {
    private Instabug() {
    }

    public static void invoke() {
        Log.i("Instabug", "bug report requested");
    }
}
