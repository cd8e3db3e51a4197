/*
 * Gson target for a response whose "enginedata" object carries an x/y position and a map id.
 */
package com.weltazo.sdk.internal.api;

import com.google.gson.annotations.SerializedName;

final class EngineDataResponse {
    @SerializedName("enginedata")
    EngineData engineData;

    public static final class EngineData {
        @SerializedName("x")
        int posX;

        @SerializedName("y")
        int posY;

        @SerializedName("mapId")
        long mapId;
    }
}
