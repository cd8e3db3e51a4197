/*
 * Static helper that asks ConnectivityManager for the active network and reports whether it is
 * connected or still connecting.
 */
package com.weltazo.lib.ui.content.details;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {

    private NetworkUtils() {
    }

    /** A null active network counts as no connection. */
    static boolean hasNetworkConnection(Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that is still connecting counts as connected, so a request made after a true
        // result can still fail.
        return info != null && info.isConnectedOrConnecting();
    }
}
