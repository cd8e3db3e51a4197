package com.weltazo.android.content.venues;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.weltazo.android.AppRun;
import com.weltazo.android.R;
import com.weltazo.sdk.Weltazo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VenuesProbe {
    @Test
    public void probe() throws Exception {
        AppRun app = AppRun.start();
        System.out.println("init venue " + Weltazo.getInitState().getVenueId());
        app.dashboard.findViewById(R.id.locations).performClick();
        Intent intent = shadowOf(app.dashboard).getNextStartedActivity();
        System.out.println("started " + intent);
        VenuesActivity act = Robolectric.buildActivity(VenuesActivity.class, intent).setup().get();
        AppRun.idle(500);
        print(act.getWindow().getDecorView(), "");
        ExpandableListView list = (ExpandableListView) act.findViewById(android.R.id.list);
        System.out.println("groups " + list.getExpandableListAdapter().getGroupCount());
        com.google.android.gms.maps.GoogleMap map = ((com.google.android.gms.maps.SupportMapFragment) act.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        for (com.google.android.gms.maps.model.Marker m : map.getMarkers()) System.out.println("marker " + m.getTitle() + " " + m.getPosition());
        System.out.println("camera " + map.getCameraPosition());
        list.expandGroup(0);
        AppRun.idle(100);
        System.out.println("child " + list.getExpandableListAdapter().getChild(0, 0) + " id " + list.getExpandableListAdapter().getChildId(0, 0));
        list.performItemClick(list.getChildAt(1), 1, list.getExpandableListAdapter().getChildId(0, 0));
        AppRun.idle(200);
        print(act.getWindow().getDecorView(), "");
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) System.out.println("dialog " + d + d.isShowing());
        AppRun.waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent mi = shadowOf(act).getNextStartedActivity();
        System.out.println("map intent " + mi + " " + (mi == null ? null : mi.getExtras()));
        System.out.println("active " + Weltazo.getActiveState().getVenueId() + " map " + Weltazo.getActiveState().getMapId());
        System.out.println("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        com.weltazo.android.MapActivity ma = Robolectric.buildActivity(com.weltazo.android.MapActivity.class, mi).setup().get();
        AppRun.idle(1000);
        com.weltazo.wflibrary.map.WFMapView mv = (com.weltazo.wflibrary.map.WFMapView) ma.findViewById(R.id.wf_map);
        System.out.println("map " + mv.getCurrentMap() + " state " + mv.getMapState());
        View zo = ma.findViewById(R.id.wf_zoom_out);
        for (int i = 0; i < 8 && mv.getMapState() == com.weltazo.wflibrary.map.WFMapView.MapState.INDOOR; i++) {
            zo.performClick();
            for (int k = 0; k < 20; k++) AppRun.idle(20);
            System.out.println("zoomout " + i + " state " + mv.getMapState() + dbg(mv));
        }
        AppRun.idle(500);
        com.weltazo.wflibrary.map.OutdoorMapView omv = (com.weltazo.wflibrary.map.OutdoorMapView) get(get(mv, "outdoor"), "mapView");
        com.google.android.gms.maps.GoogleMap gm = omv.getMap();
        System.out.println("outdoor map " + gm + " field " + get(omv, "map"));
        for (com.google.android.gms.maps.model.Marker m : gm.getMarkers()) System.out.println("omarker " + m.getTitle() + " " + m.getPosition());
        System.out.println("cam " + gm.getCameraPosition().target + " z " + gm.getCameraPosition().zoom);
        View zi = ma.findViewById(R.id.wf_zoom_in);
        for (int i = 0; i < 6 && mv.getMapState() == com.weltazo.wflibrary.map.WFMapView.MapState.OUTDOOR; i++) {
            zi.performClick();
            AppRun.idle(200);
            System.out.println("zoomin " + i + " state " + mv.getMapState() + " z " + gm.getCameraPosition().zoom);
        }
        AppRun.idle(500);
        System.out.println("after zoom in " + mv.getMapState() + " map " + mv.getCurrentMap().getId());
        print(mv, "");
        app.stop();
    }
    @Test
    public void probe2() throws Exception {
        android.location.LocationManager lm = (android.location.LocationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.4401); fix.setLongitude(-123.3801); fix.setAccuracy(15); fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        AppRun app = AppRun.start();
        System.out.println("P2 init venue " + Weltazo.getInitState().getVenueId());
        app.dashboard.findViewById(R.id.locations).performClick();
        Intent intent = shadowOf(app.dashboard).getNextStartedActivity();
        VenuesActivity act = Robolectric.buildActivity(VenuesActivity.class, intent).setup().get();
        AppRun.idle(500);
        com.google.android.gms.maps.GoogleMap map = ((com.google.android.gms.maps.SupportMapFragment) act.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        for (com.google.android.gms.maps.model.Marker m : map.getMarkers()) System.out.println("P2 marker " + m.getTitle() + " " + m.getPosition());
        System.out.println("P2 overlays " + get(map, "groundOverlays") + " type " + get(map, "mapType"));
        ExpandableListView list = (ExpandableListView) act.findViewById(android.R.id.list);
        list.expandGroup(0);
        AppRun.idle(100);
        act.onMultibuildingVenueSelected(1);
        AppRun.idle(500);
        print(act.getWindow().getDecorView(), "");
        for (com.google.android.gms.maps.model.Marker m : map.getMarkers()) System.out.println("P2 bmarker " + m.getTitle() + " " + m.getPosition());
        act.onBackPressed();
        AppRun.idle(300);
        print(act.getWindow().getDecorView(), "");
        System.out.println("P2 finishing " + act.isFinishing());
        app.dashboard.findViewById(R.id.my_location).performClick();
        Intent mi = shadowOf(app.dashboard).getNextStartedActivity();
        System.out.println("P2 myloc " + mi);
        com.weltazo.android.MapActivity ma = Robolectric.buildActivity(com.weltazo.android.MapActivity.class, mi).setup().get();
        AppRun.idle(1000);
        com.weltazo.wflibrary.map.WFMapView mv = (com.weltazo.wflibrary.map.WFMapView) ma.findViewById(R.id.wf_map);
        mv.showOutdoorView();
        AppRun.idle(1000);
        com.weltazo.wflibrary.map.OutdoorMapView omv = (com.weltazo.wflibrary.map.OutdoorMapView) get(get(mv, "outdoor"), "mapView");
        com.google.android.gms.maps.GoogleMap gm = omv.getMap();
        System.out.println("P2 state " + mv.getMapState());
        for (com.google.android.gms.maps.model.Marker m : gm.getMarkers()) System.out.println("P2 omarker " + m.getTitle() + " " + m.getPosition());
        System.out.println("P2 ooverlays " + get(gm, "groundOverlays"));
        com.google.android.gms.maps.model.Marker south = null;
        for (com.google.android.gms.maps.model.Marker m : gm.getMarkers()) if ("South Hall".equals(m.getTitle())) south = m;
        ((com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener) get(gm, "infoWindowClickListener")).onInfoWindowClick(south);
        AppRun.idle(1000);
        System.out.println("P2 after tap " + mv.getMapState() + " map " + mv.getCurrentMap().getId() + " b " + ((com.weltazo.wflibrary.content.MapEntity) mv.getCurrentMap()).getBuildingId());
        VenuesMapActivity vma = Robolectric.buildActivity(VenuesMapActivity.class).setup().get();
        AppRun.idle(500);
        com.google.android.gms.maps.GoogleMap map2 = ((com.google.android.gms.maps.SupportMapFragment) vma.getSupportFragmentManager().findFragmentByTag(VenuesMapFragment.TAG).getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        for (com.google.android.gms.maps.model.Marker m : map2.getMarkers()) System.out.println("P2 vma marker " + m.getTitle() + " " + m.getPosition());
        vma.onMultibuildingVenueSelected(1);
        AppRun.idle(300);
        for (com.google.android.gms.maps.model.Marker m : map2.getMarkers()) System.out.println("P2 vma bmarker " + m.getTitle() + " " + m.getPosition());
        app.stop();
    }
    static String dbg(Object mv) throws Exception {
        Object ctl = get(mv, "indoor"); Object imv = get(ctl, "mapView");
        Object vp = get(imv, "viewport");
        return " below=" + get(ctl, "belowZoomThreshold") + " scale=" + get(vp, "scale") + " min=" + get(com.weltazo.wflibrary.map.MapScaleConfig.getInstance(), "minScale") + " thread=" + get(imv, "invalidatorThread") + " anim=" + get(get(imv, "invalidator"), "animation");
    }
    static Object get(Object o, String f) throws Exception { Class<?> c = o.getClass(); while (true) { try { java.lang.reflect.Field fl = c.getDeclaredField(f); fl.setAccessible(true); return fl.get(o);} catch (NoSuchFieldException e) { c = c.getSuperclass(); } } }
    static void print(View v, String ind) {
        System.out.println(ind + v.getClass().getSimpleName() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "") + (v.getVisibility()!=View.VISIBLE?" (hidden)":""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), ind + " ");
    }
}
