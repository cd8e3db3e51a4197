/*
 * Exercises the map screen that the dashboard's my_location button opens, under Robolectric.
 * openMyLocation starts the app, clears the shared TileManager layer, builds MapActivity from the
 * started intent, and keeps the map view and its IndoorMapView for the tests to use. The tests
 * then drive tile loading against the app's VenueServer (including a stopped server and a
 * connectivity broadcast), synthetic multi-touch gestures, the floor switcher, an eyeshot tap and
 * rotation-vector sensor events. They read the results from TileManager, the viewport and the
 * controller's managers. Each test must call openMyLocation before using any field, and stop tears
 * down only what was created.
 */
package com.weltazo.wflibrary.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.weltazo.android.AppRun;
import com.weltazo.android.MapActivity;
import com.weltazo.android.R;
import com.weltazo.android.content.details.ContentDetailsActivity;
import com.weltazo.stubs.server.VenueServer;
import com.weltazo.wflibrary.content.EyeshotItem;
import com.weltazo.wflibrary.content.WFMapEntity;
import com.weltazo.wflibrary.tiler.TileLayer;
import com.weltazo.wflibrary.tiler.TileManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;

/** The map screen as a new user reaches it: dashboard "my location" on the stand-in venue's map. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    private AppRun app;
    /**
     * Kept so that stop can walk the activity through pause, stop and destroy.
     */
    private ActivityController<MapActivity> screen;
    private MapActivity map;
    private WFMapView mapView;
    /**
     * The indoor layer found inside mapView. Its viewport, zoom level and view matrix are read
     * directly by the tests.
     */
    private IndoorMapView indoor;

    /**
     * Every field below is null until this runs, so each test calls it first. The rotation test
     * sets up its sensor before calling it.
     */
    private void openMyLocation() throws Exception {
        app = AppRun.start();
        // the process's tile layer singleton would still hold an earlier test's (another app's) tiles
        TileManager.getInstance().currentLayer = null;
        app.dashboard.findViewById(R.id.my_location).performClick();
        // setup() drives the activity to resumed, so the map view and its children exist before
        // the lookups that follow.
        screen = Robolectric.buildActivity(MapActivity.class, shadowOf(app.dashboard).getNextStartedActivity()).setup();
        map = screen.get();
        mapView = (WFMapView) map.findViewById(R.id.wf_map);
        indoor = AppRun.find(mapView, IndoorMapView.class);
        AppRun.idle(1000);
    }

    @After
    public void stop() throws Exception {
        // Each step runs only if the test got that far. A test that failed before openMyLocation
        // leaves both fields null.
        if (screen != null) screen.pause().stop().destroy();
        if (app != null) app.stop();
    }

    @Test
    public void tilesComeFromTheServerThenFromTheFileCacheAndReloadWhenTheNetworkReturns() throws Exception {
        openMyLocation();
        WFMapEntity ground = mapView.getCurrentMap();
        // Tiles on disk are expected in a directory named by map id and zoom level under maps/1 in
        // the app's files directory.
        File cache = new File(map.getFilesDir(), "maps/1/" + ground.getId() + "/" + indoor.getZoomLevel());
        assertTrue(AppRun.waitFor(() -> loadedTiles(ground.getId()) > 0 && cache.list().length > 0));
        // The venue must have at least three maps. Once ground is removed the next two are used,
        // and get(1) throws IndexOutOfBoundsException otherwise.
        ArrayList<WFMapEntity> floors = new ArrayList<>(mapView.getAvailableMaps());
        floors.removeIf(m -> m.getId() == ground.getId());
        WFMapEntity other = floors.get(0), third = floors.get(1);
        // Browsing another floor first moves the tile layer off ground. Coming back to ground
        // after the server stops must then load its tiles again without the network.
        mapView.browseMap(other);
        AppRun.waitFor(() -> TileManager.getInstance().currentLayer.mapId == other.getId());

        // With the server down, ground still loads from the files written above, while third,
        // never fetched, must load none.
        app.server.stop();
        mapView.browseMap(ground);
        assertTrue(AppRun.waitFor(() -> loadedTiles(ground.getId()) > 0));
        mapView.browseMap(third);
        AppRun.idle(1500);
        assertEquals(0, loadedTiles(third.getId()));

        // A new server on the same port as the stopped one, so the base URL the app already holds
        // reaches it again.
        VenueServer again = VenueServer.start(URI.create(app.server.getBaseUrl()).getPort());
        // This connectivity broadcast is what must bring in the tiles third lacked.
        map.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        boolean reloaded = AppRun.waitFor(() -> loadedTiles(third.getId()) > 0);
        // The server is stopped before the assertion, so a failing check does not leave it
        // running.
        again.stop();
        assertTrue(reloaded);
    }

    @Test
    public void pinchZoomsAndTwoFingerTurnRotates() throws Exception {
        openMyLocation();
        float scale = indoor.viewport.getScale();
        // The fingers spread from 100 px apart to 200 px apart (radius 50 to 100), a 2× spread,
        // and the scale must grow by more than 1.5×.
        twoFingers(0, 50);
        assertTrue(indoor.viewport.getScale() > scale * 1.5f);
        float rotation = mapView.getMapRotation();
        // A 40° turn at constant spacing, for which the map rotation must change by 36° within 1°.
        twoFingers(40, 0);
        assertEquals(rotation + 36, mapView.getMapRotation(), 1);
    }

    @Test
    public void floorSwitcherShowsTheOtherFloor() throws Exception {
        openMyLocation();
        long ground = mapView.getCurrentMap().getId();
        // Any TextView anywhere in the window whose text is N1 is clicked. The title check below
        // shows that N1 is expected to lead to North Hall Level 1.
        for (View v : all(map.getWindow().getDecorView())) {
            if (v instanceof TextView && "N1".contentEquals(((TextView) v).getText())) v.performClick();
        }
        AppRun.idle(500);
        long level1 = mapView.getCurrentMap().getId();
        assertNotEquals(ground, level1);
        assertEquals("North Hall - North Hall Level 1", map.getTitle().toString());
        // The tile layer follows the new floor in the background, so this waits instead of
        // checking once.
        assertTrue(AppRun.waitFor(() -> TileManager.getInstance().currentLayer.mapId == level1));
    }

    @Test
    public void eyeshotTapOpensItsPopupWhoseItemOpensDetails() throws Exception {
        openMyLocation();
        // The cast assumes the viewport's listener is the MapController and throws
        // ClassCastException otherwise.
        MapController controller = (MapController) indoor.viewport.viewListener;
        assertTrue(AppRun.waitFor(() -> !controller.eyeshotManager.visibleItems.isEmpty()));
        EyeshotItem eyeshot = controller.eyeshotManager.visibleItems.get(0);
        // The bounds are in map coordinates. The view matrix maps their centre to view pixels so
        // the tap lands on the eyeshot.
        float[] point = {eyeshot.getBounds().exactCenterX(), eyeshot.getBounds().exactCenterY()};
        indoor.getViewMatrix().mapPoints(point);
        long t = SystemClock.uptimeMillis();
        // A down followed by an up 20 ms later at the same point makes a single tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, point[0], point[1], 0));
        AppRun.idle(500);
        EyeshotPopup popup = mapView.getEyeshotPopup();
        assertTrue(popup.isShowing());

        ListView items = AppRun.find(popup, ListView.class);
        items.performItemClick(null, 0, 0);
        // The first row of the popup's list must start ContentDetailsActivity from the map
        // activity.
        assertEquals(ContentDetailsActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void followUserRotatesWithTheHeading() throws Exception {
        // The rotation-vector sensor is added to the shadow SensorManager before openMyLocation,
        // so it is present when the map screen starts.
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        Sensor rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(rotationVector);
        openMyLocation();
        View follow = map.findViewById(R.id.wf_my_location_button);
        // At most three clicks, stopping once rotation is enabled. Both rotation and following the
        // user must then be on.
        for (int i = 0; i < 3 && !mapView.isMapRotationEnabled(); i++) follow.performClick();
        assertTrue(mapView.isMapRotationEnabled() && mapView.isFollowingUser());
        HeadingManager heading = ((MapController) indoor.viewport.viewListener).headingManager;
        float before = mapView.getMapRotation();
        for (int degrees : new int[]{90, 180}) {
            // a turn about the vertical axis: quaternion (0, 0, sin, cos) of half the angle
            double half = Math.toRadians(degrees / 2.0);
            // The values are x, y, z, cos of half the angle, and a heading accuracy of 0. For 90°,
            // half is 45°, so z = w ≈ 0.707. Using the degrees as the timestamp gives each event a
            // distinct time.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotationVector)
                    .setValues(new float[]{0, 0, (float) Math.sin(half), (float) Math.cos(half), 0}).setTimestamp(degrees).build());
            AppRun.idle(1500);
            // After 1.5 s the map must match the heading manager within 0.5°. It must also have
            // moved more than 10° from the reading before the event, which shows that it followed
            // the turn.
            assertEquals(heading.getHeading(), mapView.getMapRotation(), 0.5f);
            assertTrue(Math.abs(mapView.getMapRotation() - before) > 10);
            before = mapView.getMapRotation();
        }
    }

    /**
     * Counts the tiles the current layer yields for a 4096×4096 rect at the indoor zoom level. The
     * result is 0 when there is no layer or the layer shows another map, and the waits above poll
     * for it.
     */
    private int loadedTiles(long mapId) {
        TileLayer layer = TileManager.getInstance().currentLayer;
        if (layer == null || layer.mapId != mapId) return 0;
        return layer.collectTiles(new ArrayList<>(), new Rect(0, 0, 4096, 4096), indoor.getZoomLevel()).size();
    }

    /** Two fingers 100 px apart about the map's centre, turned by degrees and each moved out by grow px. */
    private void twoFingers(float degrees, float grow) {
        // Pointer ids 0 and 1. The first keeps the default id of 0.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        long t = SystemClock.uptimeMillis();
        // Step -1 puts the first finger down, step 0 the second, steps 1–30 move them, and step 31
        // lifts the second. k clamps the step to 0–30, so both downs use the start position and
        // the lift uses the end position.
        for (int step = -1; step <= 31; step++) {
            int k = Math.max(0, Math.min(30, step));
            double angle = Math.toRadians(degrees * k / 30);
            float radius = 50 + grow * k / 30;
            MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                at[i] = new MotionEvent.PointerCoords();
                // Pointer 0 sits at minus radius and pointer 1 at plus radius along the angle, so
                // the fingers are 2 × radius apart. That is 100 px at k = 0 and, with grow 50, 200
                // px at k = 30.
                at[i].x = mapView.getWidth() / 2f + (i * 2 - 1) * radius * (float) Math.cos(angle);
                at[i].y = mapView.getHeight() / 2f + (i * 2 - 1) * radius * (float) Math.sin(angle);
            }
            // For the second finger's down and up, pointer index 1 is encoded into the action's
            // high bits.
            int action = step == -1 ? MotionEvent.ACTION_DOWN
                    : step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : step == 31 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            // At step -1 the pointer count is 1, so only ids[0] and at[0] are read. Events are 10
            // ms apart, from t up to t + 320.
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * step + 10, action, step == -1 ? 1 : 2,
                    ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The remaining finger is lifted with pointer count 1, which uses ids[0] with fresh
        // PointerCoords at (0, 0).
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, 1, ids,
                new MotionEvent.PointerCoords[]{new MotionEvent.PointerCoords()}, 0, 0, 1, 1, 0, 0, 0, 0));
        AppRun.idle(500);
    }

    /**
     * Depth-first list of v and all its descendants, with each parent before its children.
     */
    private static ArrayList<View> all(View v) {
        ArrayList<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
