package com.weltazo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.weltazo.sdk.ServerConfig;
import com.weltazo.sdk.Weltazo;
import com.weltazo.stubs.server.VenueServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test harness: starts the app as a new user would (launcher activity, EULA accepted, permissions
 * granted at their prompt) against the venue server's stand-in, and waits for initialisation.
 */
public final class AppRun {

    public final VenueServer server;
    public final DashboardActivity dashboard;

    private AppRun(VenueServer server, DashboardActivity dashboard) {
        this.server = server;
        this.dashboard = dashboard;
    }

    public static AppRun start() throws Exception {
        return start(VenueServer.start(0));
    }

    /** Starts the app against the given server, which may already be stopped or set to other advice. */
    public static AppRun start(VenueServer server) throws Exception {
        System.setProperty(ServerConfig.SERVER_PROPERTY, server.getBaseUrl());
        // Robolectric makes a new application per test, the SDK singleton a process keeps its first one
        final Field instance = Weltazo.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Weltazo.with(RuntimeEnvironment.getApplication());
        final DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        final ShadowActivity.PermissionsRequest prompt = shadowOf(dashboard).getLastRequestedPermission();
        if (prompt != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(prompt.requestedPermissions);
            dashboard.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                    new int[prompt.requestedPermissions.length]);
        }
        // until the dashboard shows, or a dialog (error, update advice) asks the user
        waitFor(() -> dashboard.getSupportFragmentManager().findFragmentByTag("dialog:progress") == null
                || showingDialog() != null);
        return new AppRun(server, dashboard);
    }

    /** The showing alert dialog, or null. */
    public static AlertDialog showingDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) return (AlertDialog) dialog;
        }
        return null;
    }

    /** Presses a button of the showing alert dialog(s). */
    public static void clickDialogButton(int which) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(which).performClick();
            }
        }
        idle(100);
    }

    /** Runs the main looper, and lets background threads work, until the condition holds (30 s at most). */
    public static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) return true;
            idle(100);
        }
        return condition.getAsBoolean();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(Math.min(millis, 50));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static MapActivity openMap(Intent intent) throws InterruptedException {
        final MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        idle(2000);
        return map;
    }

    /** The first view of the type in the tree under view (itself included), or null. */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks a view of the activity and returns the intent of the activity it starts. */
    public static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    public void stop() {
        server.stop();
        System.clearProperty(ServerConfig.SERVER_PROPERTY);
    }
}
