package com.weltazo.wflibrary.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.weltazo.android.AppInitializer;
import com.weltazo.android.locate.LocationEntity;
import com.weltazo.lib.InitializationController;
import com.weltazo.sdk.SdkInitListener;
import com.weltazo.sdk.ServerConfig;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.sdk.Weltazo;
import com.weltazo.stubs.server.VenueServer;
import com.weltazo.wflibrary.database.Database;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.URI;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private static final String TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n";
    private VenueServer server;
    private boolean initialized;

    @Before
    public void setUp() throws Exception {
        server = VenueServer.start(0);
        System.setProperty(ServerConfig.SERVER_PROPERTY, server.getBaseUrl());
        // a new application per test: the SDK singleton must take this one's context
        final Field instance = Weltazo.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Weltazo.with(RuntimeEnvironment.getApplication());
        Weltazo.getSettings().setAllowLocation(true);
        final AppInitializer initializer = new AppInitializer(RuntimeEnvironment.getApplication());
        initializer.setIgnoreMissedHardware(true);
        initializer.setListener(new InitializationController.InitializationListener() {
            @Override public void onInitialized() { initialized = true; }
            @Override public void onInitializationFailed(int errorCode) { }
            @Override public void onInitializationProgress(SdkInitListener.ProgressState state, int message, int percent) { }
        });
        initializer.initialize();
        for (int i = 0; i < 400 && !initialized; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(initialized);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(ServerConfig.SERVER_PROPERTY);
        Weltazo.release();
    }

    /** One upload round on the manager's own thread, waited for. */
    private static void uploadRound() {
        ServiceProvider.getAnalyticsManager().upload();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("AnalyticsManager") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    private int storedRows() {
        return Database.getAnalyticsDatabase().getByVenue(1).size();
    }

    @Test
    public void trackedEventsReachTheServerAsGzipCsvAndLeaveTheTable() {
        final AnalyticsManager manager = ServiceProvider.getAnalyticsManager();
        manager.trackEvent(AnalyticsEntity.TYPE_SEARCH, "coffee", "");
        manager.trackEvent(AnalyticsEntity.TYPE_CONTENT, "f", Database.getFacilityByID(5101));
        ServiceProvider.getLocationProvider().publishToAll(new LocationEntity(1101, 250, 300, 1f, 11, 0f, 1f));
        assertEquals(3, storedRows());

        uploadRound();

        final JsonArray uploads = server.getAnalytics();
        assertEquals(1, uploads.size());
        final JsonObject upload = uploads.get(0).getAsJsonObject();
        assertEquals(1, upload.get("venue").getAsLong());
        final String csv = upload.get("csv").getAsString();
        assertTrue(csv, csv.matches("(?s)(.*\n)?\\d+,4,-?\\d+,-?\\d+,\\d+,0,coffee,," + TIME + ".*"));
        assertTrue(csv, csv.matches("(?s)(.*\n)?\\d+,2,-?\\d+,-?\\d+,\\d+,0,f,5101," + TIME + ".*"));
        assertTrue(csv, csv.matches("(?s)(.*\n)?\\d+,0,250,300,11,0,,," + TIME + ".*"));
        assertEquals(0, storedRows());
    }

    @Test
    public void failedUploadKeepsTheRowsForTheNextRound() throws Exception {
        final int port = URI.create(server.getBaseUrl()).getPort();
        ServiceProvider.getAnalyticsManager().trackEvent(AnalyticsEntity.TYPE_VENUE, "1", "");
        server.stop();

        uploadRound();
        assertEquals(1, storedRows());

        server = VenueServer.start(port);
        uploadRound();

        assertEquals(1, server.getAnalytics().size());
        assertEquals(0, storedRows());
    }
}
