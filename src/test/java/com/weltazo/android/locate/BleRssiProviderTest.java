/*
 * Exercises BLE locating end to end: before each test the package manager is given the BLE
 * feature, the default adapter is enabled, and the venue server is set to offer the MD_BLE
 * locator. Beacons are injected as scan results on the LE scanner's shadow. One test checks that
 * two heard beacons move the user's marker to a given cell and map; the other that hearing nothing
 * brings up the no-BLE dialog, which keeps scanning on yes and finishes the dashboard on no.
 */
package com.weltazo.android.locate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.weltazo.android.AppRun;
import com.weltazo.android.MapActivity;
import com.weltazo.android.R;
import com.weltazo.android.dialogs.NoBleDialogFragment;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.stubs.server.VenueServer;
import com.weltazo.wflibrary.map.WFMapView;
import com.weltazo.wflibrary.marker.LocationMarkerOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** BLE locating from the app's start: the stand-in offers venue 1's MD_BLE model, the framework's scanner hears beacons. */
@RunWith(RobolectricTestRunner.class)
public class BleRssiProviderTest {

    private VenueServer server;

    @Before
    public void bluetoothOn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        server = VenueServer.start(0);
        server.setLocatorType("MD_BLE");
    }

    /** A beacon as BleRssiProvider reads it: its name is WIF-, the MAC's hex digits, then a suffix. */
    private static void hear(String mac, int rssi) {
        // The name takes the MAC's hex digits without colons, in lower case, so
        // "02:1B:00:00:0C:01" becomes "WIF-021b00000c01-A".
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName("WIF-" + mac.replace(":", "").toLowerCase() + "-A");
        // The scan record is null, rssi is the signal strength in dBm, and the timestamp is 0.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, null, rssi, 0L));
    }

    /** Whether the dialog shows within two waits: the scan thread counts ten seconds of real time. */
    private static boolean asked(FragmentManager fm) {
        // The second wait only runs if the first one times out, doubling the time allowed.
        return AppRun.waitFor(() -> fm.findFragmentByTag(NoBleDialogFragment.TAG) != null)
                || AppRun.waitFor(() -> fm.findFragmentByTag(NoBleDialogFragment.TAG) != null);
    }

    @Test
    public void beaconsMatchingACellsFingerprintPutTheUserThere() throws Exception {
        // cell 1205 at (750,384) on North Hall Level 1: its floor's beacons at -77 and -43
        hear("02:1B:00:00:0C:01", -77);
        // Both beacons are added before the app starts, so they are there when scanning begins.
        hear("02:1B:00:00:0C:02", -43);
        AppRun app = AppRun.start(server);
        MapActivity map = AppRun.openMap(AppRun.click(app.dashboard, R.id.my_location));
        WFMapView mapView = (WFMapView) map.findViewById(R.id.wf_map);
        LocationMarkerOverlay marker = null;
        // The user's marker is taken from the location provider's consumers, where the opened map
        // registered it; if several match, the last one wins.
        for (LocationConsumer consumer : ServiceProvider.getLocationProvider().getConsumers()) {
            if (consumer instanceof LocationMarkerOverlay) marker = (LocationMarkerOverlay) consumer;
        }
        final LocationMarkerOverlay user = marker;
        // Cell and shown map are polled together, since locating and switching to map 12 can
        // finish at different times.
        boolean located = AppRun.waitFor(() -> user.lastResult.cellId == 1205 && mapView.getCurrentMap().getId() == 12);
        // Stopped before asserting so a failure leaves nothing running; lastResult's text becomes
        // the failure message.
        app.stop();
        assertTrue(user.lastResult.toString(), located);
        assertEquals(12, user.lastResult.mapId);
    }

    @Test
    public void tenSilentSecondsAskWhetherToKeepScanningYesScansOnNoCloses() throws Exception {
        AppRun app = AppRun.start(server);
        FragmentManager fm = app.dashboard.getSupportFragmentManager();
        assertTrue(asked(fm));
        assertEquals(app.dashboard.getString(R.string.noBLEseen),
                ((TextView) AppRun.showingDialog().findViewById(android.R.id.message)).getText().toString());
        // Yes removes the dialog fragment at once and keeps scanning.
        AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(fm.findFragmentByTag(NoBleDialogFragment.TAG) == null);

        // scanning went on: ten more silent seconds ask again
        assertTrue(asked(fm));
        // No ends the app, so the dashboard must be finishing.
        AppRun.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(app.dashboard.isFinishing());
        app.stop();
    }
}
