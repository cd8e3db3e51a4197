/*
 * Plays a recorded Wi-Fi scan log back through the app's initializer and checks that the published
 * cells follow the recorded walk. A stub venue server is started and its URL is passed to the SDK
 * through a system property. Location is allowed and the locating permissions are granted, then
 * the initializer runs with the log file as its scan source. Once the location provider exists, a
 * consumer records each change of cell, and the test waits for cell 1106 before tearing down and
 * checking the order.
 */
package com.weltazo.android.locate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.weltazo.android.AppInitializer;
import com.weltazo.sdk.SdkOptions;
import com.weltazo.sdk.ServerConfig;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.sdk.Weltazo;
import com.weltazo.sdk.utils.WFPermissionsUtils;
import com.weltazo.stubs.server.VenueServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlaybackScanProviderTest {

    @Test
    public void aRecordedScanLogPlayedBackMovesTheUserAlongItsPath() throws Exception {
        VenueServer server = VenueServer.start(0);
        System.setProperty(ServerConfig.SERVER_PROPERTY, server.getBaseUrl());
        Weltazo.with(RuntimeEnvironment.getApplication());
        Weltazo.getSettings().setAllowLocation(true);
        // Without these permissions granted in the shadow application, locating cannot start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WFPermissionsUtils.LOCATING_PERMISSIONS);
        AppInitializer initializer = new AppInitializer(RuntimeEnvironment.getApplication());
        // Robolectric has no real scanning hardware, so that check is switched off.
        initializer.setIgnoreMissedHardware(true);
        // walk_scan_log.txt: the North Hall ground floor's access points heard at x = 300, 600, 900
        assertEquals(0, initializer.initialize(null, "walk_scan_log.txt", SdkOptions.ScanProviderType.WIFI_ASSETS_PROVIDER));

        // The consumer adds to this list while the loop below polls it, and a copy-on-write list
        // allows both at once.
        final List<Long> cells = new CopyOnWriteArrayList<>();
        // Polls for up to 400 × 10 ms, idling the main looper each time so that queued
        // initialization work runs and creates the provider.
        for (int i = 0; i < 400 && ServiceProvider.getLocationProvider() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ServiceProvider.getLocationProvider().register(new LocationConsumer() {
            @Override
            public void consume(LocationEntity result) {
                // A cell is appended only when it differs from the last one, so repeated results
                // for one spot collapse into a single step of the path.
                if (cells.isEmpty() || cells.get(cells.size() - 1) != result.cellId) {
                    cells.add(result.cellId);
                }
            }
        });
        // Waits for up to 100 × 50 ms = 5 s for the walk to reach its final cell.
        for (int i = 0; i < 100 && !cells.contains(1106L); i++) {
            Thread.sleep(50);
        }
        // The server, the property and the SDK are released before asserting, so a failed
        // assertion leaves none of them behind.
        server.stop();
        System.clearProperty(ServerConfig.SERVER_PROPERTY);
        Weltazo.release();

        // indexOf returns -1 for a cell that never appeared, so this passes only if 1102 was seen
        // and 1104 came after it.
        assertTrue(cells.toString(), cells.indexOf(1102L) >= 0 && cells.indexOf(1102L) < cells.indexOf(1104L));
        assertEquals(cells.toString(), 1106L, (long) cells.get(cells.size() - 1));
    }
}
