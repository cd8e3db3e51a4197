/*
 * Gson target that reads a session id and a client refresh value from the response's "enginedata"
 * object.
 */
package com.weltazo.sdk.internal.api;

import com.google.gson.annotations.SerializedName;

final class SessionResponse {
    @SerializedName("enginedata")
    Session sessionData;

    public static final class Session {

        @SerializedName("sid")
        String sessionId;

        @SerializedName("client_refresh")
        long clientRefresh;
    }
}
