// Stand-in for Google Play services' GoogleMap: keeps the markers, overlays, lines and camera it is
// given, answers from them and draws nothing. Camera changes are reported on the main thread.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera;
    private int mapType;
    private boolean indoorEnabled = true;
    private int nextMarkerId;
    private OnCameraChangeListener cameraChangeListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMarkerClickListener markerClickListener;
    /** The view showing this map, for its size; null until one is made. */
    View view;

    GoogleMap(GoogleMapOptions options) {
        mapType = options.mapType;
        camera = options.camera != null ? options.camera : new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    }

    public final void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public final void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final Marker addMarker(MarkerOptions options) {
        return new Marker("m" + nextMarkerId++, options, markers);
    }

    public final GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        return new GroundOverlay(options, groundOverlays);
    }

    public final Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, polylines);
    }

    public final void clear() {
        markers.clear();
        groundOverlays.clear();
        polylines.clear();
    }

    /** Stand-in only (no such call in the real API): the markers now on the map. */
    public final List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Moves at once (nothing is drawn in between) and reports the change, as the real map does, later. */
    public final void animateCamera(CameraUpdate update) {
        CameraPosition c = update.apply(this, camera);
        camera = new CameraPosition(c.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, c.zoom)), c.tilt, c.bearing);
        reportCameraChange();
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public final float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public final Projection getProjection() {
        return new Projection(camera, sizeDp());
    }

    void reportCameraChange() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(camera);
                }
            }
        });
    }

    /** Size of the map's view in dp; a 256 dp square while it has not been laid out. */
    float[] sizeDp() {
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return new float[]{(float) Projection.TILE, (float) Projection.TILE};
        }
        float density = view.getResources().getDisplayMetrics().density;
        return new float[]{view.getWidth() / density, view.getHeight() / density};
    }
}
