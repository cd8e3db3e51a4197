/*
 * Checks which location provider the app uses when the stub server reports a server-side locator
 * type. With a device position set, the provider must be a ServerLocationProvider whose last
 * result carries that map, those coordinates and the nearest cell. Without a position, the
 * dashboard must show the dialog tagged "dialog:fallback".
 */
package com.weltazo.android.locate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weltazo.android.AppRun;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.stubs.server.VenueServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerLocationProviderTest {

    /**
     * Sets the server's locator type and, only when located is true, a device position on map 11
     * at (440,210); then starts the app against that server.
     */
    private static AppRun startWithServerLocator(boolean located) throws Exception {
        VenueServer server = VenueServer.start(0);
        server.setLocatorType("CISCO_MSE");
        if (located) server.setDevicePosition(null, 11, 440, 210);
        return AppRun.start(server);
    }

    @Test
    public void publishesThePositionTheLocationServerGives() throws Exception {
        AppRun app = startWithServerLocator(true);
        LocationProvider provider = ServiceProvider.getLocationProvider();
        assertTrue(provider instanceof ServerLocationProvider);
        // cellId stays at 0 or below until a position has been published, so this waits for the
        // first real result.
        assertTrue(AppRun.waitFor(() -> provider.getLastResult().cellId > 0));
        LocationEntity entity = provider.getLastResult();
        assertEquals(1111, entity.cellId); // the cell of map 11 closest to (440, 210)
        assertEquals(11, entity.mapId);
        assertEquals(440, entity.xCoordinate);
        assertEquals(210, entity.yCoordinate);
        // The provider is disposed before the app stops, in both tests.
        provider.dispose();
        app.stop();
    }

    @Test
    public void engineWithoutThePositionFallsBackToTheDialog() throws Exception {
        AppRun app = startWithServerLocator(false);
        assertTrue(AppRun.waitFor(() -> app.dashboard.getSupportFragmentManager().findFragmentByTag("dialog:fallback") != null));
        ServiceProvider.getLocationProvider().dispose();
        app.stop();
    }
}
