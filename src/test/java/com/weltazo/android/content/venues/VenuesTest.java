package com.weltazo.android.content.venues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import com.weltazo.wflibrary.map.WFMapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Dashboard "locations" as a new user: the stand-in serves venue 1 (the init venue) and venue 2. */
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
        list = (ExpandableListView) venues.findViewById(android.R.id.list);
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void categoriesTabListsVenuesByTypeWithoutTheInitVenue() {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(1, Weltazo.getInitState().getVenueId());
        assertEquals(1, adapter.getGroupCount());
        assertEquals(2, adapter.getGroupId(0));
        assertEquals(1, adapter.getChildrenCount(0));
        assertEquals("Riverside Terminal", ((VenueEntity) adapter.getChild(0, 0)).getName());
    }

    @Test
    public void choosingAnotherVenueSyncsItAndOpensItsFirstMap() {
        assertTrue(Database.getAllMapsInVenue(2).isEmpty());
        chooseSecondVenue();

        assertEquals(2, Weltazo.getActiveState().getVenueId());
        assertEquals(31, Weltazo.getActiveState().getMapId());
        assertEquals(1, Database.getAllMapsInVenue(2).size());
    }

    @Test
    public void locationsTabPutsOneMarkerPerVenueOnTheMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) venues.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1")
                .getChildFragmentManager().findFragmentById(R.id.map);
        List<Marker> markers = mapFragment.getMap().getMarkers();
        assertEquals(1, markers.size());
        assertEquals("Riverside Terminal", markers.get(0).getTitle());
    }

    @Test
    public void zoomingOutOfTheIndoorMapSwitchesToTheOutdoorView() {
        MapActivity map = Robolectric.buildActivity(MapActivity.class, chooseSecondVenue()).setup().get();
        AppRun.idle(500);
        WFMapView mapView = (WFMapView) map.findViewById(R.id.wf_map);
        assertEquals(WFMapView.MapState.INDOOR, mapView.getMapState());

        // each press animates over 300 ms on the map's render thread: let the clock run in small steps
        for (int press = 0; press < 10 && mapView.getMapState() == WFMapView.MapState.INDOOR; press++) {
            map.findViewById(R.id.wf_zoom_out).performClick();
            for (int step = 0; step < 20; step++) AppRun.idle(20);
        }
        assertEquals(WFMapView.MapState.OUTDOOR, mapView.getMapState());
        assertEquals(View.VISIBLE, mapView.getChildAt(1).getVisibility());
    }

    private Intent chooseSecondVenue() {
        list.expandGroup(0);
        AppRun.idle(100);
        list.performItemClick(list.getChildAt(1), 1, list.getExpandableListAdapter().getChildId(0, 0));
        Intent[] map = new Intent[1];
        AppRun.waitFor(() -> {
            Intent next = shadowOf(venues).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(MapActivity.class.getName())) map[0] = next;
            return map[0] != null;
        });
        return map[0];
    }
}
