/*
 * Drives the directions feature end to end under Robolectric. Each routing test starts the app
 * through AppRun, picks a facility from the A–Z list on the Directions-to screen, and reads the
 * instruction and distance text that the map screen then shows. Settings such as stairs exclusion
 * and units are changed before routing, either through the settings screen or directly on the SDK
 * settings. One test calls DynamicPath and StaticPath directly to check that content without a
 * position throws PathNotFoundException. setUp and tearDown start and stop an app around every
 * test.
 */
package com.weltazo.wflibrary.directions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.weltazo.android.AppRun;
import com.weltazo.android.MapActivity;
import com.weltazo.android.R;
import com.weltazo.android.WeltazoMapFragment;
import com.weltazo.android.content.DirectionsToActivity;
import com.weltazo.android.content.lists.AZFragment;
import com.weltazo.android.preferences.SettingsActivity;
import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.content.FacilityEntity;
import com.weltazo.wflibrary.content.WFSubContent;
import com.weltazo.wflibrary.database.Database;
import com.weltazo.wflibrary.pathfinder.PathNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** Directions from the app's start (the Wi-Fi locator puts the new user in North Hall Ground, cell 1101). */
@RunWith(RobolectricTestRunner.class)
public class DirectionsTest {

    /**
     * Running app handle; its dashboard activity supplies every intent and context used here.
     */
    private AppRun app;

    @Before
    public void setUp() throws Exception {
        app = AppRun.start();
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when the test throws, so the app is stopped after failures as
        // well.
        app.stop();
    }

    /** Dashboard → Directions to → A–Z → a tap on the facility → the map screen with its route. */
    private MapActivity routeTo(String facility) throws Exception {
        // The intent comes from clicking the dashboard's directions_to view. setup() takes the
        // activity through create, start and resume, so its fragments are attached before they are
        // searched.
        DirectionsToActivity directions = Robolectric.buildActivity(DirectionsToActivity.class,
                AppRun.click(app.dashboard, R.id.directions_to)).setup().get();
        AppRun.idle(500);
        // The last AZFragment found is kept. If none is attached, az stays null and getListView
        // throws a NullPointerException.
        AZFragment az = null;
        for (Fragment f : directions.getSupportFragmentManager().getFragments()) {
            if (f instanceof AZFragment) az = (AZFragment) f;
        }
        ExpandableListView list = az.getListView();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Every child of every group is compared, and each one whose title equals facility exactly
        // is clicked. A title that is not listed clicks nothing, which leaves no started activity
        // for the map step.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Children are cast to WFSubContent, and onChildClick is called directly with a
                // null view in place of a real tap.
                if (((WFSubContent) adapter.getChild(g, c)).getTitle().equals(facility)) az.onChildClick(list, null, g, c, 0);
            }
        }
        // shadowOf reads, from Robolectric's record of started activities, the intent that the
        // list click started, and the map screen is built from it.
        MapActivity map = AppRun.openMap(shadowOf(directions).getNextStartedActivity());
        // the route is computed, and its outdoor legs fetched, in the background
        AppRun.waitFor(() -> !text(map, R.id.instructions_text).isEmpty());
        return map;
    }

    /**
     * The id must name a TextView. A missing view makes getText throw a NullPointerException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens settings the way the dashboard's settings button does, and returns the live activity
     * so a test can click its options.
     */
    private SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class, AppRun.click(app.dashboard, R.id.settings)).setup().get();
    }

    @Test
    public void facilityOnAnotherFloorFromAToZGetsARouteUpTheStairs() throws Exception {
        MapActivity map = routeTo("Sky Restaurant");
        assertEquals("Take the stairs up to North Hall Level 1", text(map, R.id.instructions_text));
        assertEquals("Total distance: 514 ft", text(map, R.id.instructions_distance_total));
    }

    @Test
    public void withStairsExcludedTheRouteTakesTheElevator() throws Exception {
        // Clicking settings_accebility before routing is what turns the expected first step from
        // the stairs to the elevator.
        settings().findViewById(R.id.settings_accebility).performClick();
        MapActivity map = routeTo("Sky Restaurant");
        assertEquals("Take the elevator up to North Hall Level 1", text(map, R.id.instructions_text));
    }

    @Test
    public void routeToAnotherBuildingGetsAnOutdoorLegFromTheDirectionsService() throws Exception {
        MapActivity map = routeTo("Pharmacy");
        // The first instruction shown is the indoor leg that leaves North Hall. The leg between
        // buildings only appears once the map view is switched to outdoor.
        assertEquals("Exit the building", text(map, R.id.instructions_text));
        // The fragment is looked up under android.R.id.content, the id of the activity's root
        // content container.
        WeltazoMapFragment fragment = (WeltazoMapFragment) map.getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.getMapView().showOutdoorView();
        AppRun.idle(500);
        assertEquals("Proceed from North Hall to South Hall", text(map, R.id.instructions_text));
        // Only the prefix is checked, because the distance of the outdoor leg comes from the
        // directions service.
        assertTrue(text(map, R.id.instructions_distance).startsWith("Distance to South Hall: "));
    }

    @Test
    public void contentWithNoPositionIsReportedAsNoPath() throws Exception {
        // A facility built by hand and expected to be unreachable. Both a DynamicPath and a
        // StaticPath started at facility 5101 must throw when it is set as their end point.
        FacilityEntity nowhere = new FacilityEntity(5199, 11, 0, -1, -1, "Nowhere", null, null, null, null, 2, null, null, null);
        DynamicPath dynamic = new DynamicPath.Builder(app.dashboard, "Nowhere").create();
        assertThrows(PathNotFoundException.class, () -> dynamic.setEndPoint(nowhere));
        // setStartPoint returns the path, so this chain yields the StaticPath itself, starting at
        // facility 5101 as read from the database.
        StaticPath fromCoffee = new StaticPath(app.dashboard, "Nowhere").setStartPoint(Database.getFacilityByID(5101));
        assertThrows(PathNotFoundException.class, () -> fromCoffee.setEndPoint(nowhere));
    }

    @Test
    public void totalDistanceShowsInFeetAfterSwitchingUnits() throws Exception {
        // Metric units are set directly on the shared SDK settings, so the first route reports
        // metres.
        Weltazo.getSettings().setMetricUnits(true);
        assertEquals("Total distance: 156 m", text(routeTo("Sky Restaurant"), R.id.instructions_distance_total));
        // Clicking the units option opens an AlertDialog. Clicking the item at position 0 is
        // expected to switch back to feet, and the final route checks this.
        settings().findViewById(R.id.settings_units).performClick();
        AppRun.idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AppRun.idle(100);
        assertEquals("Total distance: 514 ft", text(routeTo("Sky Restaurant"), R.id.instructions_distance_total));
    }
}
