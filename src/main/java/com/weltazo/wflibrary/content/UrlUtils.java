package com.weltazo.wflibrary.content;

import android.support.annotation.NonNull;

final class UrlUtils {
    /**
     * Matches the scheme anywhere in the string, not only at the start.
     */
    public static boolean isHttpUrl(@NonNull String url) {
        return url.contains("http://") || url.contains("https://");
    }
}
