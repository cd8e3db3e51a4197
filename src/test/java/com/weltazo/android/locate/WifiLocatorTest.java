/*
 * Tests Wi-Fi fingerprint locating from the app's start. The map is opened from My location and
 * the LocationMarkerOverlay is found among the location provider's consumers. A scan is fed to the
 * shadow Wi-Fi manager, and the test waits until the marker shows cell 1205 and the map view has
 * switched to map 12.
 */
package com.weltazo.android.locate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.weltazo.android.AppRun;
import com.weltazo.android.MapActivity;
import com.weltazo.android.R;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.wflibrary.map.WFMapView;
import com.weltazo.wflibrary.marker.LocationMarkerOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WifiLocatorTest {

    /**
     * Builds a scan result with only BSSID and signal level set, the two values these scans carry.
     */
    private static ScanResult heard(String bssid, int level) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.level = level;
        return result;
    }

    @Test
    public void scansMatchingACellsFingerprintPutTheUsersMarkerThereAndTheMapOnItsFloor() throws Exception {
        AppRun app = AppRun.start();
        MapActivity map = AppRun.openMap(AppRun.click(app.dashboard, R.id.my_location));
        WFMapView mapView = (WFMapView) map.findViewById(R.id.wf_map);
        LocationMarkerOverlay marker = null;
        // The marker is found by type among the registered consumers; if several match, the last
        // one wins.
        for (LocationConsumer consumer : ServiceProvider.getLocationProvider().getConsumers()) {
            if (consumer instanceof LocationMarkerOverlay) marker = (LocationMarkerOverlay) consumer;
        }
        // Before any scan is injected, the marker holds the starting cell 1101.
        assertEquals(1101, marker.lastResult.cellId);

        // cell 1205 at (750,384) on North Hall Level 1: the stand-in's fingerprint has its floor's access points at -77 and -43
        WifiManager wifi = (WifiManager) map.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The third access point is not in that cell's fingerprint, so the match has to hold with
        // an extra access point present.
        shadowOf(wifi).setScanResults(Arrays.asList(heard("02:1a:00:00:0c:01", -77), heard("02:1a:00:00:0c:02", -43),
                heard("12:34:56:78:9a:bc", -60)));
        final LocationMarkerOverlay user = marker;
        // Both conditions are required: the marker moving to cell 1205 and the view changing to
        // its floor's map 12.
        boolean moved = AppRun.waitFor(() -> user.lastResult.cellId == 1205 && mapView.getCurrentMap().getId() == 12);
        // The app stops before the assertions, so it is shut down even when they fail.
        app.stop();
        assertTrue(user.lastResult.toString(), moved);
        assertEquals(12, user.lastResult.mapId);
    }
}
