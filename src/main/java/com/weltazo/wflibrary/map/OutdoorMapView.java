/*
 * Wraps a Google Maps MapView for outdoor display. It keeps a user-location marker with an
 * accuracy overlay, draws outdoor route polylines with portal and destination markers, and passes
 * marker and camera events to the listener interfaces declared here. map must be non-null for any
 * drawing. The first onCameraChange with a map marks it ready, registers the click listeners,
 * draws a location that arrived earlier and runs any camera update queued by moveCamera. Portal
 * markers are keyed by marker id in two maps, so a click can recover the path and its indoor map.
 */
package com.weltazo.wflibrary.map;

import android.content.Context;
import android.location.Location;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.weltazo.sdk.FeatureFlags;
import com.weltazo.sdk.SdkResources;
import com.weltazo.wflibrary.content.BuildingEntity;
import com.weltazo.wflibrary.content.ExitCellEntity;
import com.weltazo.wflibrary.content.MapEntity;
import com.weltazo.wflibrary.database.Database;
import com.weltazo.wflibrary.directions.IndoorSegment;
import com.weltazo.wflibrary.directions.OutdoorPath;
import com.weltazo.wflibrary.directions.OutdoorSegment;
import com.weltazo.wflibrary.directions.Path;

import java.util.HashMap;
import java.util.List;

public class OutdoorMapView extends MapView implements GoogleMap.OnCameraChangeListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener {

    static final String LOG_TAG = OutdoorMapView.class.getSimpleName();

    /**
     * Each method that draws checks this for null before use and does nothing without it.
     */
    @Nullable
    GoogleMap map;
    /**
     * Keyed by marker id; onInfoWindowClick looks up buildings here.
     */
    final HashMap<String, BuildingEntity> buildingEntities = new HashMap<>();
    /**
     * Filled together in showPath and keyed by portal marker id: this map holds the segment's
     * indoor map id, the next holds the whole path; onMarkerClick reads both.
     */
    private final HashMap<String, Long> portalMapIds = new HashMap<>();
    private final HashMap<String, Path> portalPaths = new HashMap<>();
    /**
     * Keyed by path id, so showing a path with the same id again leaves only the newer polyline
     * here.
     */
    final HashMap<String, Polyline> polylines = new HashMap<>();
    /**
     * Created together with accuracyOverlay on the UI thread, and afterwards only moved, so a
     * non-null marker means the overlay exists too.
     */
    private Marker userMarker;
    private GroundOverlay accuracyOverlay;
    private ZoomChangeListener zoomChangeListener;
    private BuildingClickListener buildingClickListener;
    private MyLocationClickListener myLocationClickListener;
    /**
     * -1 never equals the floor of a real zoom level, so the first camera change always notifies
     * the zoom listener.
     */
    private int lastZoom = -1;
    /**
     * Stays false until onCameraChange runs with a non-null map; until then moveCamera queues
     * instead of animating.
     */
    private boolean mapReady = false;

    /**
     * Recorded even when map is null, in which case the UI settings are left untouched.
     */
    boolean rotationGesturesEnabled = false;

    private final int pathColor = ContextCompat.getColor(getContext(), SdkResources.color.wf_path);
    /**
     * Only the most recent update is kept; onCameraChange runs it once and clears it.
     */
    private CameraUpdate pendingCameraUpdate;
    /**
     * Last location received, kept even without a map so onCameraChange can draw the marker later.
     */
    private Location location;

    public OutdoorMapView(Context context, GoogleMapOptions googleMapOptions) {
        super(context, googleMapOptions);
    }

    public void setOnZoomChangeListener(ZoomChangeListener zoomChangeListener) {
        this.zoomChangeListener = zoomChangeListener;
    }

    public void setOnOutdoorMapMarkerClickListener(BuildingClickListener buildingClickListener) {
        this.buildingClickListener = buildingClickListener;
    }

    public void setOnMapMyLocationClickListener(MyLocationClickListener myLocationClickListener) {
        this.myLocationClickListener = myLocationClickListener;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }


    /**
     * Stores the location before checking map, so a fix that arrives before the map exists is
     * drawn at the first camera change.
     */
    public final void updateLocationMarker(@NonNull final Location location) {
        this.location = location;

        if (this.map != null) {
            final LatLng position = new LatLng(this.location.getLatitude(), this.location.getLongitude());

            // Marker changes run in a Runnable posted to the view's UI thread.
            this.post(new Runnable() {
                @Override
                public final void run() {
                    if (OutdoorMapView.this.userMarker != null) {
                        OutdoorMapView.this.userMarker.setPosition(position);
                        OutdoorMapView.this.accuracyOverlay.setPosition(position);
                        // Location accuracy is a radius in meters and the overlay width is in
                        // meters, so doubling gives the diameter: an accuracy of 12 gives an
                        // overlay 24 m wide.
                        OutdoorMapView.this.accuracyOverlay.setDimensions(OutdoorMapView.this.location.getAccuracy() * 2.0f);
                    } else {
                        // The first fix creates a marker centred on the point (anchor 0.5, 0.5)
                        // and the accuracy image at 60% transparency.
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(position).anchor(0.5f, 0.5f)
                                .icon(BitmapDescriptorFactory.fromResource(SdkResources.drawable.wf_user_normal));
                        OutdoorMapView.this.userMarker = OutdoorMapView.this.map.addMarker(markerOptions);
                        GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions()
                                .position(position, OutdoorMapView.this.location.getAccuracy() * 2.0f)
                                .image(BitmapDescriptorFactory.fromResource(SdkResources.drawable.wf_map_accuracy_overlay))
                                .transparency(0.6f);
                        OutdoorMapView.this.accuracyOverlay = OutdoorMapView.this.map.addGroundOverlay(groundOverlayOptions);
                    }
                }
            });

        }
    }

    /**
     * newLatLng changes only the target, so the current zoom is kept; does nothing until both map
     * and location exist.
     */
    public final void centerOnLocation() {
        if (this.map != null && this.location != null) {
            LatLng position = new LatLng(this.location.getLatitude(), this.location.getLongitude());
            this.map.animateCamera(CameraUpdateFactory.newLatLng(position));
        }
    }


    /**
     * Returns silently when there is no map, no outdoor part or no outdoor segments. Otherwise it
     * adds portal markers, draws one polyline, optionally marks the destination, and frames the
     * route with the camera.
     */
    public final void showPath(@NonNull Path path) {
        if (this.map == null) return;
        final OutdoorPath outdoorPath = path.getOutdoorPath();
        if (outdoorPath == null) return;

        List<OutdoorSegment> segments = outdoorPath.getSegments();
        if (segments.isEmpty()) return;

        List<IndoorSegment> indoorSegments = path.getIndoorPath().getSegments();
        // Each indoor segment can add up to two portal markers, one per end that is an outdoor
        // portal; each marker id maps to that segment's map id and to the whole path.
        for (IndoorSegment s : indoorSegments) {
            if (s.getStartPointType() == IndoorSegment.DirectionsPointType.OUTDOOR_PORTAL) {
                ExitCellEntity exitCellEntity = Database.getExitCellEntity(s.getStartPoint().getCell().getCellId());
                BuildingEntity b = Database.getBuilding(exitCellEntity.getBuildingId());
                LatLng latLng = new LatLng(exitCellEntity.getLatitude(), exitCellEntity.getLongitude());
                String markerId = this.map.addMarker(new MarkerOptions()
                        .title(b.getName())
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.fromResource(SdkResources.drawable.ic_portal_light_shadow)))
                        .getId();
                this.portalMapIds.put(markerId, s.getMapId());
                this.portalPaths.put(markerId, path);
            }
            if (s.getEndPointType() == IndoorSegment.DirectionsPointType.OUTDOOR_PORTAL) {
                ExitCellEntity exitCellEntity = Database.getExitCellEntity(s.getEndPoint().getCell().getCellId());
                BuildingEntity b = Database.getBuilding(exitCellEntity.getBuildingId());
                LatLng latLng = new LatLng(exitCellEntity.getLatitude(), exitCellEntity.getLongitude());
                String markerId = this.map.addMarker(new MarkerOptions()
                        .title(b.getName())
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.fromResource(SdkResources.drawable.ic_portal_light_shadow)))
                        .getId();
                this.portalMapIds.put(markerId, s.getMapId());
                this.portalPaths.put(markerId, path);
            }
        }

        // Debug logging only when the feature flag is on.
        if (FeatureFlags.enabled) {
            Log.d(LOG_TAG, "adding path: " + path.getId() + " #" + segments.size());
        }

        OutdoorSegment lastSegment;

        double westLng;
        double eastLng;
        double northLat;
        double southLat;

        {
            // Seeding all four extremes with the first start point lets the loop look only at end
            // points.
            OutdoorSegment firstSegment = segments.get(0);
            eastLng = westLng = firstSegment.getStartPoint().getLongitude();
            southLat = northLat = firstSegment.getStartPoint().getLatitude();
        }

        PolylineOptions polylineOptions = new PolylineOptions();
        // The line starts at the first start point; at this moment southLat and westLng still
        // equal it.
        polylineOptions.add(new LatLng(southLat, westLng));
        int l = segments.size();
        lastSegment = segments.get(l - 1);
        // Track the bounding box of all segment end points
        for (int i = 0; i < l; i++) {
            OutdoorSegment outdoorSegment = segments.get(i);
            double latitude = outdoorSegment.getEndPoint().getLatitude();
            double longitude = outdoorSegment.getEndPoint().getLongitude();
            // Despite their names, northLat keeps the minimum latitude, southLat the maximum,
            // eastLng the minimum longitude and westLng the maximum. Example: start (10, 20) with
            // ends (12, 18) and (11, 25) ends with 10, 12, 18 and 25.
            northLat = Math.min(latitude, northLat);
            southLat = Math.max(latitude, southLat);
            eastLng = Math.min(longitude, eastLng);
            westLng = Math.max(longitude, westLng);

            polylineOptions.add(new LatLng(latitude, longitude));
        }

        // Destination marker at the last end point, drawn only when the path has a title; hue 0 is
        // red. It is not stored in any of the maps.
        if (path.getTitle() != null) {
            LatLng lastPoint = new LatLng(lastSegment.getEndPoint().getLatitude(),
                    lastSegment.getEndPoint().getLongitude());
            MarkerOptions markerOptions = new MarkerOptions()
                    .title(path.getTitle())
                    .position(lastPoint)
                    .icon(BitmapDescriptorFactory.defaultMarker(0));
            this.map.addMarker(markerOptions);
        }

        Polyline polyline = this.map.addPolyline(polylineOptions);
        polyline.setColor(this.pathColor);
        this.polylines.put(path.getId(), polyline);
        // LatLngBounds takes the southwest then the northeast corner, i.e. (min lat, min lng) and
        // (max lat, max lng); the example above gives (10, 18) and (12, 25).
        LatLngBounds latLngBounds = new LatLngBounds(new LatLng(northLat, eastLng), new LatLng(southLat, westLng));
        // 12 pixels of padding around the route; going through moveCamera means the update is
        // queued if the map is not ready yet.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, 12);
        this.moveCamera(cameraUpdate);
    }


    /**
     * Takes only the polyline off the map; the entry in polylines and any portal or destination
     * markers stay. Unknown paths are ignored.
     */
    public final void removePath(Path path) {
        Polyline polyline = this.polylines.get(path.getId());
        if (polyline != null) {
            polyline.remove();
        }
    }

    /**
     * The compass is shown exactly when rotation gestures are allowed.
     */
    public void setRotationGestureEnabled(boolean enabled) {
        this.rotationGesturesEnabled = enabled;
        if (this.map != null) {
            UiSettings uiSettings = this.map.getUiSettings();
            uiSettings.setRotateGesturesEnabled(enabled);
            uiSettings.setCompassEnabled(enabled);
        }
    }

    /**
     * Once ready this animates rather than jumps. Before that, a later call replaces an earlier
     * queued update.
     */
    public final void moveCamera(CameraUpdate cameraUpdate) {
        // Until the map reports its first camera change, keep the update for later
        if (!this.mapReady) {
            pendingCameraUpdate = cameraUpdate;
        } else {
            if (this.map != null) {
                this.map.animateCamera(cameraUpdate);
            }
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Only markers registered in buildingEntities reach the listener.
        if (null != this.buildingClickListener && this.buildingEntities.containsKey(marker.getId())) {
            this.buildingClickListener.onBuildingClick(this.buildingEntities.get(marker.getId()));
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the click, so Google Maps skips its default info window and
        // camera centring; false lets the defaults run.
        boolean handled = false;

        // Without a myLocationClickListener no click is handled here, portal markers included.
        if (null != this.myLocationClickListener) {
            if (this.userMarker != null && marker.getId().equals(this.userMarker.getId())) {
                this.myLocationClickListener.onUserMarkerClick();
                handled = true;
            } else if (this.portalMapIds.containsKey(marker.getId())) {
                String markerId = marker.getId();

                // The indoor map is loaded from its stored id on each click.
                final MapEntity map = Database.getMap(portalMapIds.get(markerId));
                final Path path = portalPaths.get(markerId);
                this.myLocationClickListener.onPathMarkerClick(path, map);

                handled = true;
            }
        }

        return  handled;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (this.map == null) {
            return;
        }

        // One-time setup on the first camera change with a map: click listeners, a location
        // received earlier, and the queued camera update.
        if (!this.mapReady) {
            this.map.setOnInfoWindowClickListener(this);
            this.map.setOnMarkerClickListener(this);

            if (this.userMarker == null && this.location != null) {
                updateLocationMarker(this.location);
            }
            if (pendingCameraUpdate != null) {
                map.animateCamera(pendingCameraUpdate);
                pendingCameraUpdate = null;
            }
        }
        this.mapReady = true;

        // Only whole zoom levels count: moving from 14.2 to 14.9 reports nothing, and reaching
        // 15.1 reports 15.
        int newZoom = (int) Math.floor(cameraPosition.zoom);

        if (newZoom != this.lastZoom) {
            if (this.zoomChangeListener != null) {
                this.zoomChangeListener.onZoomChanged(newZoom);
            }
            // Updated even when no listener is set, so one attached later hears only later level
            // changes.
            this.lastZoom = newZoom;
        }
    }


    public interface ZoomChangeListener {
        void onZoomChanged(int newZoom);
    }

    public interface BuildingClickListener {
        void onBuildingClick(BuildingEntity buildingEntity);
    }

    /**
     * Receives clicks on the user marker, and on portal markers from showPath together with that
     * marker's path and indoor map.
     */
    public interface MyLocationClickListener {
        void onUserMarkerClick();
        void onPathMarkerClick(Path path, MapEntity map);
    }

}
