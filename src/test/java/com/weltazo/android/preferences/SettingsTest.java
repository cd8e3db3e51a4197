/*
 * Drives settings-related screens from the app's start through Robolectric: saving, renaming and
 * deleting a saved location, choosing a map layer and clearing the map, the Wi-Fi-off dialog, and
 * logging scans to a file. The helpers reach each screen by clicking dashboard buttons and
 * building the activity from the intent that was started. They then work the latest dialog,
 * reading results from toasts, list adapters or, for eyeshots, private map fields read by
 * reflection. Each test starts its own AppRun and stops it at the end.
 */
package com.weltazo.android.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.weltazo.android.AppRun;
import com.weltazo.android.MapActivity;
import com.weltazo.android.R;
import com.weltazo.android.WeltazoMapFragment;
import com.weltazo.android.content.DirectionsToActivity;
import com.weltazo.android.content.lists.SavedLocationsFragment;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.stubs.server.VenueServer;
import com.weltazo.wflibrary.content.WFSubContent;
import com.weltazo.wflibrary.map.WFMapView;
import com.weltazo.wflibrary.scan.WifiScanLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/** Settings, saved locations, layers and the hardware dialog from the app's start (the Wi-Fi locator puts the user on map 11). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Map menu → Save location, types the name, confirms; returns the toast. */
    private static String saveHere(MapActivity map, String name) {
        shadowOf(map).clickMenuItem(R.id.action_save_location);
        // Gives the menu action time to show the name prompt before the prompt is looked up.
        AppRun.idle(300);
        typeAndConfirm(name);
        // Both a successful save and a refused name report back through a toast, so the latest
        // toast's text is the outcome.
        return ShadowToast.getTextOfLatestToast();
    }

    private static void typeAndConfirm(String name) {
        // Assumes the latest dialog is the support-library name prompt; the same helper serves
        // saving and renaming.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = AppRun.find(dialog.getWindow().getDecorView(), EditText.class);
        input.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the save or rename finish before the caller reads the lists.
        AppRun.idle(500);
    }

    private static SavedLocationsFragment savedTab(AppRun app) {
        // The dashboard click returns the intent that was started, and the directions screen is
        // built from it.
        DirectionsToActivity directions = Robolectric.buildActivity(DirectionsToActivity.class,
                AppRun.click(app.dashboard, R.id.directions_to)).setup().get();
        AppRun.idle(500);
        // Selects the last action-bar tab, then looks up the SavedLocationsFragment among the
        // fragments; the helper returns null if none exists.
        directions.getSupportActionBar().selectTab(directions.getSupportActionBar().getTabAt(directions.getSupportActionBar().getTabCount() - 1));
        AppRun.idle(500);
        for (Fragment f : directions.getSupportFragmentManager().getFragments()) {
            if (f instanceof SavedLocationsFragment) return (SavedLocationsFragment) f;
        }
        return null;
    }

    private static String savedNames(SavedLocationsFragment saved) {
        StringBuilder names = new StringBuilder();
        android.widget.ExpandableListAdapter adapter = saved.getListView().getExpandableListAdapter();
        // Reads only group 0's children, each title followed by ';', e.g. "Home;". When there are
        // no groups or no children the result is "".
        for (int c = 0; adapter.getGroupCount() > 0 && c < adapter.getChildrenCount(0); c++) {
            names.append(((WFSubContent) adapter.getChild(0, c)).getTitle()).append(';');
        }
        return names.toString();
    }

    /** Long press on the first saved location, then the context menu item at position. */
    private static void contextItem(SavedLocationsFragment saved, int position) {
        // Index 0 of the expanded list is the group row, so index 1 is the first saved location.
        saved.getListView().getChildAt(1).performLongClick();
        AppRun.idle(200);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        AppRun.idle(300);
    }

    private static Map<?, ?> eyeshots(WFMapView mapView) throws Exception {
        // Reads the private field indoor of WFMapView and then its controller's eyeshotsByMap by
        // reflection, so renaming either field breaks these tests.
        Field indoor = WFMapView.class.getDeclaredField("indoor");
        indoor.setAccessible(true);
        Object controller = indoor.get(mapView);
        Field byMap = controller.getClass().getDeclaredField("eyeshotsByMap");
        byMap.setAccessible(true);
        return (Map<?, ?>) byMap.get(controller);
    }

    @Test
    public void savedLocationIsListedRenamedAndDeletedAndATakenNameIsRefused() throws Exception {
        AppRun app = AppRun.start();
        MapActivity map = AppRun.openMap(AppRun.click(app.dashboard, R.id.my_location));
        assertEquals("Location saved", saveHere(map, "Home"));
        // Saving under the same name again is refused.
        assertEquals("A saved location with this name already exists.", saveHere(map, "Home"));
        // Closes the dialog that is still the latest after the refused name.
        ShadowDialog.getLatestDialog().dismiss();

        SavedLocationsFragment saved = savedTab(app);
        assertEquals("Home;", savedNames(saved));
        // Context item 0 opens the rename prompt, which typeAndConfirm fills in.
        contextItem(saved, 0);
        typeAndConfirm("Office");
        assertEquals("Office;", savedNames(saved));
        // Context item 1 deletes the location, leaving the list empty.
        contextItem(saved, 1);
        assertEquals("", savedNames(saved));
        app.stop();
    }

    @Test
    public void layerChoicePutsItsEyeshotsOnTheMapAndClearMapRemovesTheRoute() throws Exception {
        AppRun app = AppRun.start();
        // Saves "Desk" first so that the saved tab has an entry to open.
        saveHere(AppRun.openMap(AppRun.click(app.dashboard, R.id.my_location)), "Desk");
        SavedLocationsFragment saved = savedTab(app);
        ExpandableListView list = saved.getListView();
        // Clicking child 0 of group 0 starts MapActivity, and the started intent is used to build
        // it.
        saved.onChildClick(list, null, 0, 0, 0);
        ActivityController<MapActivity> screen = Robolectric.buildActivity(MapActivity.class,
                shadowOf(saved.getActivity()).getNextStartedActivity());
        screen.setup();
        // Gives the map two seconds to load before checking that the instructions text is shown.
        AppRun.idle(2000);
        MapActivity map = screen.get();
        assertTrue(map.findViewById(R.id.instructions_text).isShown());

        shadowOf(map).clickMenuItem(R.id.action_layers);
        AppRun.idle(300);
        AlertDialog layers = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the first layer and closes the dialog with the negative button; the eyeshots check
        // that follows shows the choice took effect.
        layers.getListView().performItemClick(layers.getListView().getChildAt(0), 0, 0);
        layers.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.idle(1000);
        WeltazoMapFragment fragment = (WeltazoMapFragment) map.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertFalse(eyeshots(fragment.getMapView()).isEmpty());

        // Recreating the activity checks that the one chosen layer category is kept across the
        // rebuild.
        screen.recreate();
        AppRun.idle(2000);
        map = screen.get();
        fragment = (WeltazoMapFragment) map.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(1, fragment.getSelectedLayerCategories().size());

        // Clear map must empty the eyeshots and hide the instructions text.
        shadowOf(map).clickMenuItem(R.id.action_clear_map);
        AppRun.idle(500);
        assertTrue(eyeshots(fragment.getMapView()).isEmpty());
        assertFalse(map.findViewById(R.id.instructions_text).isShown());
        app.stop();
    }

    @Test
    public void wifiOffDialogOpensTheWifiSettings() throws Exception {
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        AppRun app = AppRun.start();
        AppRun.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app.dashboard).getNextStartedActivity().getAction());
        app.stop();
    }

    @Test
    public void recordingLocationLogsWritesEachScanToTheScanLog() throws Exception {
        // With external storage mounted the logging option is shown and the logger has a place to
        // write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        VenueServer server = VenueServer.start(0);
        server.setTrace(true);
        AppRun app = AppRun.start(server);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                AppRun.click(app.dashboard, R.id.settings)).setup().get();
        View logging = settings.findViewById(R.id.settings_logging);
        assertEquals(View.VISIBLE, logging.getVisibility());

        // The first click turns logging on, which swaps the scan provider for a WifiScanLogger.
        logging.performClick();
        assertTrue(ServiceProvider.getWifiScanProvider() instanceof WifiScanLogger);
        // the scans of cell 1205 (see WifiLocatorTest): the logging locator still locates
        ScanResult near = new ScanResult(), far = new ScanResult();
        near.BSSID = "02:1a:00:00:0c:02";
        near.level = -43;
        far.BSSID = "02:1a:00:00:0c:01";
        far.level = -77;
        // The scan is set only after logging is on, so it goes through the logger.
        shadowOf((WifiManager) settings.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Arrays.asList(near, far));
        // Waits for the scan to be located at cell 1205 while the logger is in place.
        assertTrue(AppRun.waitFor(() -> ServiceProvider.getLocationProvider().getLastResult().cellId == 1205));
        logging.performClick(); // off again: the logger closes its file
        assertFalse(ServiceProvider.getWifiScanProvider() instanceof WifiScanLogger);
        app.stop();

        // Exactly one log file must exist under Weltazo/logs/wifi, and it must contain the near
        // access point as "BSSID|level".
        File[] logs = new File(Environment.getExternalStorageDirectory(), "Weltazo/logs/wifi").listFiles();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log, log.contains("02:1a:00:00:0c:02|-43"));
    }
}
