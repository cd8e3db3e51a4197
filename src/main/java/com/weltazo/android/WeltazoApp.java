package com.weltazo.android;

import android.app.Application;

import com.flurry.android.FlurryAgent;
import com.weltazo.sdk.Weltazo;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the SDK instance at start and hands the app's events to the analytics service.
 */
public class WeltazoApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Weltazo.with(this);
    }

    /**
     * Logs the event under its category, with the action as its one parameter.
     */
    public void trackEvent(String category, String action) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("Action", action);
        FlurryAgent.logEvent(category, params);
    }
}
