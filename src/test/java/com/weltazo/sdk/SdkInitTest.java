/*
 * Exercises SDK initialization against a stub venue server, with a fresh server, a reset SDK
 * singleton and location allowed before each test. initializeAndWait runs AppInitializer with a
 * listener that records progress states, the failure code or completion. It then polls while
 * idling the main looper until one of the last two arrives. The tests check the rows stored for
 * the detected venue and that a second init rewrites nothing. They also check that an async init
 * updates the stored init state and which error code init reports when the server is down.
 */
package com.weltazo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.weltazo.android.AppInitializer;
import com.weltazo.android.AppRun;
import com.weltazo.lib.InitializationController;
import com.weltazo.stubs.server.VenueServer;
import com.weltazo.wflibrary.database.Database;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkInitTest {

    private VenueServer server;
    /**
     * Progress states in the order they arrive; after a successful init the last one must be
     * LOAD_COMPLETE.
     */
    private final List<SdkInitListener.ProgressState> states = new ArrayList<>();
    /**
     * Stays null until the failure callback runs, so "no failure" cannot be mistaken for an error
     * code of 0.
     */
    private Integer failure;
    private boolean initialized;

    @Before
    public void setUp() throws Exception {
        server = VenueServer.start(0);
        // The SDK takes its server base URL from this property, which points it at the stub.
        System.setProperty(ServerConfig.SERVER_PROPERTY, server.getBaseUrl());
        // a new application per test: the SDK singleton must take this one's context
        Weltazo.sInstance = null;
        Weltazo.with(RuntimeEnvironment.getApplication());
        Weltazo.getSettings().setAllowLocation(true);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(ServerConfig.SERVER_PROPERTY);
        // Clearing the property keeps later tests from reaching a stopped server.
        Weltazo.release();
    }

    private void initializeAndWait() throws InterruptedException {
        final AppInitializer initializer = new AppInitializer(RuntimeEnvironment.getApplication());
        initializer.setIgnoreMissedHardware(true);
        initializer.setListener(new InitializationController.InitializationListener() {
            @Override public void onInitialized() { initialized = true; }
            @Override public void onInitializationFailed(int errorCode) { failure = errorCode; }
            @Override public void onInitializationProgress(SdkInitListener.ProgressState state, int message, int percent) { states.add(state); }
        });
        // A return of 0 means initialization started; its outcome arrives later through the
        // listener.
        assertEquals(0, initializer.initialize());
        // Polls for up to 400 × 50 ms = 20 s, idling the main looper so that callbacks posted
        // there run.
        for (int i = 0; i < 400 && !initialized && failure == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void assertVenueRows() {
        // These counts and the facility name match what the stub server serves for venue 1.
        assertEquals(2, Database.getAllBuildingsInVenue(1).size());
        assertEquals(4, Database.getAllMapsInVenue(1).size());
        assertEquals(3, Database.getAllCategories().size());
        assertEquals(1, Database.getNotices(1).size());
        assertEquals(2, Database.getMenuDatabase().getByVenue(1).size());
        assertEquals("Coffee Corner", Database.getFacilityByID(5101).getName());
    }

    @Test
    public void initSyncsTheDetectedVenue() throws Exception {
        initializeAndWait();

        assertTrue(initialized);
        assertEquals(SdkInitListener.ProgressState.LOAD_COMPLETE, states.get(states.size() - 1));
        assertNotNull(Weltazo.getInitState());
        assertEquals(1, Weltazo.getInitState().getVenueId());
        assertVenueRows();
    }

    @Test
    public void secondInitWithNothingChangedKeepsTheRows() throws Exception {
        initializeAndWait();
        // The building update time stored by the first init; it is compared after the second call.
        final long buildingsTime = Database.getLastBuildingUpdate(1);

        // Calls init synchronously with INVALID_VENUE_ID, so the server's detection chooses the
        // venue again.
        assertNotNull(Weltazo.getApi().init(null, WeltazoApi.INVALID_VENUE_ID, null).call());

        // An unchanged building update time shows that the buildings were not rewritten.
        assertEquals(buildingsTime, Database.getLastBuildingUpdate(1));
        assertVenueRows();
    }

    @Test
    public void asyncInitStoresTheDetectedVenueAsTheInitState() throws Exception {
        // With detection off, the first init stores venue id 0; detection is switched back on
        // before the async call.
        server.setVenueDetection(false);
        initializeAndWait();
        assertEquals(0, Weltazo.getInitState().getVenueId());
        server.setVenueDetection(true);

        final List<LocationState> results = new ArrayList<>();
        // The async call reports on the listener, and the test waits below for a result or a
        // failure.
        Weltazo.getApi().init(null, WeltazoApi.INVALID_VENUE_ID, null).asyncCall().execute(new WeltazoApi.ApiListener<LocationState>() {
            @Override public void onResult(LocationState result) { results.add(result); }
            @Override public void onError(int errorCode) { failure = errorCode; }
        });
        AppRun.waitFor(() -> !results.isEmpty() || failure != null);

        assertEquals(1, results.get(0).getVenueId());
        // The async result must also replace the stored init state.
        assertEquals(1, Weltazo.getInitState().getVenueId());
    }

    @Test
    public void serverDownReportsTheRetrofitErrorCode() throws Exception {
        // The server is stopped before init starts, so every request fails and the listener must
        // receive failure code 7.
        server.stop();

        initializeAndWait();

        assertEquals(Integer.valueOf(7), failure);
    }
}
