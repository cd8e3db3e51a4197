package com.weltazo.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 *
 * The manager for the library state. This class stores the actual state for
 * further use by other methods in the public API.
 */
public class StateManager {

    static final String logTag = StateManager.class.getSimpleName();

    final SharedPreferences prefs;

    SdkOptions options;

    InitLocationState initState;

    VenueLocationState activeState;

    public StateManager(final Context context) {
        // The private "state" file holds "options", "state:init" and "state:active";
        // Weltazo.release clears all of them.
        this.prefs = context.getSharedPreferences("state", Context.MODE_PRIVATE);
    }

    /**
     * Options are persisted at once because checkInitialization restores nothing without them.
     */
    public StateManager(final Context context, final SdkOptions options) {
        this(context);
        this.options = options;
        final Gson gson = new Gson();
        prefs.edit().putString("options", gson.toJson(options)).apply();
    }
}
