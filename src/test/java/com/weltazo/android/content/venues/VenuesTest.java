/*
 * Checks the venues screen opened from the dashboard's locations button: its category list, the
 * map tab with a marker per venue, choosing a venue and what that stores in the database and
 * active state, zooming between indoor and outdoor views on the resulting map, and the building
 * list of a venue with two buildings. The @Before method starts the app, builds VenuesActivity
 * from the dashboard's started intent and keeps it and its list in fields every test uses; @After
 * stops the app. A venue is opened by clicking its row and polling for the MapActivity intent,
 * which a test builds by hand when it needs the map screen.
 */
package com.weltazo.android.content.venues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.weltazo.android.AppRun;
import com.weltazo.android.MapActivity;
import com.weltazo.android.R;
import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.content.VenueEntity;
import com.weltazo.wflibrary.database.Database;
import com.weltazo.wflibrary.map.IndoorMapView;
import com.weltazo.wflibrary.map.OutdoorMapView;
import com.weltazo.wflibrary.map.WFMapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Dashboard "locations" as a new user: the stand-in serves venue 1 (init venue), venue 2 and two-building venue 3. */
@RunWith(RobolectricTestRunner.class)
public class VenuesTest {
    private AppRun app;
    private VenuesActivity venues;
    private ExpandableListView list;

    @Before
    public void openLocations() throws Exception {
        app = AppRun.start();
        app.dashboard.findViewById(R.id.locations).performClick();
        venues = Robolectric.buildActivity(VenuesActivity.class, shadowOf(app.dashboard).getNextStartedActivity())
                .setup().get();
        AppRun.idle(300);
        // The first tab's list is found by the platform list id; the same view later switches
        // adapters when a venue's buildings are shown.
        list = (ExpandableListView) venues.findViewById(android.R.id.list);
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void categoriesTabListsVenuesByTypeWithoutTheInitVenue() {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // The init venue is venue 1; the list must leave it out and show the other two, each in
        // its own type group with ids 1 and 2.
        assertEquals(1, Weltazo.getInitState().getVenueId());
        assertEquals(2, adapter.getGroupCount());
        assertEquals(1, adapter.getGroupId(0));
        assertEquals(1, adapter.getChildrenCount(0));
        assertEquals("Hillcrest Market", ((VenueEntity) adapter.getChild(0, 0)).getName());
        assertEquals(2, adapter.getGroupId(1));
        assertEquals("Riverside Terminal", ((VenueEntity) adapter.getChild(1, 0)).getName());
    }

    @Test
    public void choosingAnotherVenueSyncsItAndOpensItsFirstMap() {
        // Venue 2 has no stored maps before the choice and one after, with map 31 active, so
        // choosing a venue syncs it before its map opens.
        assertTrue(Database.getAllMapsInVenue(2).isEmpty());
        chooseSecondVenue();

        assertEquals(2, Weltazo.getActiveState().getVenueId());
        assertEquals(31, Weltazo.getActiveState().getMapId());
        assertEquals(1, Database.getAllMapsInVenue(2).size());
    }

    @Test
    public void locationsTabPutsOneMarkerPerVenueOnTheMap() {
        // The locations tab is the pager's second page, found by its FragmentPagerAdapter tag; the
        // map fragment sits in that page's child fragment manager.
        SupportMapFragment mapFragment = (SupportMapFragment) venues.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1")
                .getChildFragmentManager().findFragmentById(R.id.map);
        List<Marker> markers = mapFragment.getMap().getMarkers();
        // Two markers in list order, so the init venue is left out here too.
        assertEquals(2, markers.size());
        assertEquals("Hillcrest Market", markers.get(0).getTitle());
        assertEquals("Riverside Terminal", markers.get(1).getTitle());
    }

    @Test
    public void zoomingOutOfTheIndoorMapSwitchesToTheOutdoorView() {
        MapActivity map = Robolectric.buildActivity(MapActivity.class, chooseSecondVenue()).setup().get();
        AppRun.idle(500);
        WFMapView mapView = (WFMapView) map.findViewById(R.id.wf_map);
        assertEquals(WFMapView.MapState.INDOOR, mapView.getMapState());
        // a map without a default zoom opens fitted, centred on its middle (1024 x 768)
        View screen = map.getWindow().getDecorView();
        // One draw into a throwaway bitmap is needed before the visible region is read; the centre
        // is then half of each side, (512, 384), allowed 2 pixels either way.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        Point centre = ((IndoorMapView) mapView.getChildAt(0)).getCenterOfVisibleRegion();
        assertEquals(512, centre.x, 2);
        assertEquals(384, centre.y, 2);

        zoomUntil(map, R.id.wf_zoom_out, WFMapView.MapState.OUTDOOR);
        // Child 1 of the map view is the outdoor view, which must be visible after the switch.
        assertEquals(View.VISIBLE, mapView.getChildAt(1).getVisibility());

        // in to the building and out again: outdoors, a GPS fix puts the user's marker on the map
        zoomUntil(map, R.id.wf_zoom_in, WFMapView.MapState.INDOOR);
        zoomUntil(map, R.id.wf_zoom_out, WFMapView.MapState.OUTDOOR);
        // The fix has the current time and 10 m accuracy; the marker check below compares exact
        // coordinates, so the user's marker must sit on the fix itself.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.4402);
        fix.setLongitude(-123.3802);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        AppRun.idle(200);
        boolean marked = false;
        for (Marker marker : ((OutdoorMapView) mapView.getChildAt(1)).getMap().getMarkers()) {
            // Every marker is tested; any one at the fix makes the check pass.
            marked |= marker.getPosition().latitude == 48.4402 && marker.getPosition().longitude == -123.3802;
        }
        assertTrue(marked);
    }

    @Test
    public void aVenueWithTwoBuildingsListsThemAndOpensTheChosenOnesMap() {
        // Group 0 holds the venue with two buildings; its first child is clicked at flat position
        // 1, just below the group row.
        list.expandGroup(0);
        AppRun.idle(100);
        list.performItemClick(list.getChildAt(1), 1, list.getExpandableListAdapter().getChildId(0, 0));
        // The same list swaps to a BuildingListAdapter and the tabs are renamed, rather than a new
        // screen opening.
        AppRun.waitFor(() -> list.getExpandableListAdapter() instanceof BuildingListAdapter);
        assertEquals("A to Z", venues.getSupportActionBar().getTabAt(0).getText());
        assertEquals("Buildings", venues.getSupportActionBar().getTabAt(1).getText());
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));

        // the second building, West Hall, has the map 51
        assertNotNull(openedMap(2, list.getExpandableListAdapter().getChildId(0, 1)));
        assertEquals(3, Weltazo.getActiveState().getVenueId());
        assertEquals(51, Weltazo.getActiveState().getMapId());

        // Back here restores the venue adapter and the Categories tab name instead of leaving the
        // screen.
        venues.onBackPressed();
        assertEquals("Categories", venues.getSupportActionBar().getTabAt(0).getText());
        assertTrue(list.getExpandableListAdapter() instanceof VenueListAdapter);
    }

    /** Presses the zoom button until the map is in that state. */
    private static void zoomUntil(MapActivity map, int button, WFMapView.MapState state) {
        // At most ten presses, stopping once the state is reached; each press gets twenty 20 ms
        // idles, 400 ms in all. If ten presses are not enough, the final assert fails.
        WFMapView mapView = (WFMapView) map.findViewById(R.id.wf_map);
        // each press animates over 300 ms on the map's render thread: let the clock run in small steps
        for (int press = 0; press < 10 && mapView.getMapState() != state; press++) {
            map.findViewById(button).performClick();
            for (int step = 0; step < 20; step++) AppRun.idle(20);
        }
        assertEquals(state, mapView.getMapState());
    }

    /**
     * Opens Riverside Terminal, child 0 of group 1; with group 0 collapsed its flat position is 2,
     * after the rows of group 0 and group 1.
     */
    private Intent chooseSecondVenue() {
        list.expandGroup(1);
        AppRun.idle(100);
        return openedMap(2, list.getExpandableListAdapter().getChildId(1, 0));
    }

    /** Taps the list row at this flat position and returns the intent of the MapActivity it opens. */
    private Intent openedMap(int position, long id) {
        // The row view is taken with getChildAt at the same position, which assumes no rows are
        // scrolled off above.
        list.performItemClick(list.getChildAt(position), position, id);
        Intent[] map = new Intent[1];
        // Other activities may start before the map, so each poll takes the next started intent
        // and keeps it only if it is for MapActivity; any other is dropped.
        AppRun.waitFor(() -> {
            Intent next = shadowOf(venues).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(MapActivity.class.getName())) map[0] = next;
            return map[0] != null;
        });
        return map[0];
    }
}
