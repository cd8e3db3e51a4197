package com.weltazo.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltazo.sdk.ServerConfig;
import com.weltazo.sdk.Weltazo;
import com.weltazo.stubs.server.VenueServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ZzShellScratchTest {
    static void dump(View v, String ind) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0 && v.isShown()) System.out.println(ind + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
    @Test
    public void run() throws Exception {
        VenueServer server = VenueServer.start(0);
        System.setProperty(ServerConfig.SERVER_PROPERTY, server.getBaseUrl());
        if (System.getenv("ADVICE") != null) server.setUpdateAdvice(System.getenv("ADVICE"));
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("eula", 0).edit().putBoolean("eula_accepted", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Weltazo.getSettings().setAllowLocation(true);
        ActivityController<DashboardActivity> c = Robolectric.buildActivity(DashboardActivity.class).setup();
        for (int i = 0; i < 200 && !AppInitializer.isFullyInitialized(); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        for (int i = 0; i < 20; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("INIT " + AppInitializer.isFullyInitialized());
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d + " showing=" + (d != null && d.isShowing()));
        if (d != null && d.isShowing()) dump(d.getWindow().getDecorView(), "D ");
        dump(c.get().getWindow().getDecorView(), "");
        System.out.println("FRAGS " + c.get().getSupportFragmentManager().getFragments());
        server.stop();
    }
}
