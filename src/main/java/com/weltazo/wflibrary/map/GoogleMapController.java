/*
 * Drives the outdoor Google map for one venue. The constructor builds an OutdoorMapView centered
 * on the venue and listens for zoom changes, building-marker clicks and my-location clicks.
 * onMapReady then configures the map, starts outdoor location updates, redraws the stored paths,
 * adds one marker per building and applies any pending center. The switch to an indoor map always
 * goes through stateListener with MapState.INDOOR. It can come from a building click, a
 * user-marker click, a path-marker click, or zooming to 18 or more with exactly one building in
 * view. addPath can run before the map is ready: it stores and draws the path and keeps its start
 * point in pendingCenter until onMapReady.
 */
package com.weltazo.wflibrary.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.util.Log;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.weltazo.android.locate.LocationEntity;
import com.weltazo.android.locate.LocationProvider;
import com.weltazo.sdk.FeatureFlags;
import com.weltazo.sdk.LocationState;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.sdk.Weltazo;
import com.weltazo.sdk.location.OutdoorLocationProvider;
import com.weltazo.wflibrary.content.BuildingEntity;
import com.weltazo.wflibrary.content.MapEntity;
import com.weltazo.wflibrary.content.VenueEntity;
import com.weltazo.wflibrary.content.WFBuilding;
import com.weltazo.wflibrary.content.WFMapEntity;
import com.weltazo.wflibrary.database.Database;
import com.weltazo.wflibrary.directions.GoogleOutdoorPath;
import com.weltazo.wflibrary.directions.OutdoorPath;
import com.weltazo.wflibrary.directions.OutdoorPoint;
import com.weltazo.wflibrary.directions.OutdoorSegment;
import com.weltazo.wflibrary.directions.Path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleMapController
        extends BaseMapController
        implements
        LocationListener,
        OnMapReadyCallback,
        OutdoorMapView.MyLocationClickListener,
        OutdoorMapView.ZoomChangeListener,
        OutdoorMapView.BuildingClickListener {
    // Constants
    private static final String logTag = GoogleMapController.class.getSimpleName();
    private static final boolean debugEnabled = FeatureFlags.enabled;
    /**
     * Gets each request to switch to the indoor map. The third argument is true from
     * onUserMarkerClick and false from onPathMarkerClick. From showBuildingIndoors it is whether
     * the building matches the building of the last located map. Only path-marker clicks pass a
     * path id.
     */
    private final OnMapStateChangeListener stateListener;

    static final String viewTag = logTag + ":view";

    @Nullable
    private GoogleMap googleMap = null;

    @Nullable
    private LatLng pendingCenter = null;

    /**
     * Keyed by Path id. While it is not empty, hasPaths returns true.
     */
    final Map<String, Path> pathsById = new HashMap<>();
    /**
     * Only set by startFollowingUser and stopFollowingUser. onLocationChanged moves the marker but
     * does not re-center on later locations.
     */
    private boolean followingUser = false;

    /**
     * Supplies the venue id that scopes the building list, the initial camera and the user-marker
     * check.
     */
    private final LocationState locationState;
    private final List<BuildingEntity> buildings;
    final OutdoorMapView mapView;

    public GoogleMapController(MapNavigator navigator, Context context, LocationState locationState, OnMapStateChangeListener stateListener) {
        super(navigator);
        this.locationState = locationState;

        // Reads the map type from the default shared preferences under "weltazo:map_view". If the
        // key is missing, MAP_TYPE_NORMAL is used.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Map type comes from the "weltazo:map_view" preference, defaulting to normal. onMapReady
        // reads it again and applies it to the ready map.
        int mapType = prefs.getInt("weltazo:map_view", GoogleMap.MAP_TYPE_NORMAL);

        // Loaded once at construction and never refreshed. Both the building markers and the
        // zoom-in region search use this list.
        buildings = Database.getAllBuildingsInVenue(locationState.getVenueId());
        VenueEntity venue = Database.getVenue(locationState.getVenueId());

        GoogleMapOptions googleMapOptions = new GoogleMapOptions();
        // The first camera centers on the venue's coordinates at zoom 17, with bearing 0 and tilt
        // 0.
        googleMapOptions
                .mapType(mapType)
                .camera(new CameraPosition(new LatLng(venue.getLatitude(), venue.getLongitude()), 17f, 0, 0));

        mapView = new OutdoorMapView(context, googleMapOptions);
        mapView.setOnZoomChangeListener(this);
        mapView.setOnOutdoorMapMarkerClickListener(this);
        mapView.setOnMapMyLocationClickListener(this);

        this.stateListener = stateListener;
    }

    @RequiresPermission(anyOf = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"})
    @Override
    public void onMapReady(GoogleMap googleMap) throws SecurityException {
        // configure the map view for the ready map
        mapView.map = googleMap;
        // Reads the preference again, so a map type saved after construction still applies when
        // the map becomes ready.
        googleMap.setMapType(PreferenceManager.getDefaultSharedPreferences(mapView.getContext())
                .getInt("weltazo:map_view", GoogleMap.MAP_TYPE_NORMAL));
        // Google's own indoor maps and level picker are turned off. Indoor views are handled
        // through stateListener instead.
        googleMap.setIndoorEnabled(false);
        googleMap.setOnCameraChangeListener(mapView);
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setMapToolbarEnabled(false);
        // Rotation gestures and the compass both follow mapView.rotationGesturesEnabled. The
        // rotation methods of this class do nothing either way.
        uiSettings.setRotateGesturesEnabled(mapView.rotationGesturesEnabled);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setCompassEnabled(mapView.rotationGesturesEnabled);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setIndoorLevelPickerEnabled(false);

        // The settings above run on every onMapReady call. This block runs only on the first call,
        // so a later call does not register the location listener again or add duplicate building
        // markers.
        if (this.googleMap == null) {
            this.googleMap = googleMap;

            OutdoorLocationProvider locationProvider = ServiceProvider.getOutdoorLocationProvider();
            if (locationProvider != null) {
                locationProvider.addListener(0, this);
            }

            // add paths if any
            Collection<Path> paths = new ArrayList<>(pathsById.values());
            pathsById.clear();
            for (Path path : paths) {
                addPath(path);
            }

            // show a marker for each building of the venue
            Log.d(OutdoorMapView.LOG_TAG,
                    "show buildings: " + buildings.size() + " is ready = " + (mapView.map != null));
            // mapView.map was assigned at the top of this method, so this holds on this
            // path.
            if (mapView.map != null) {
                for (BuildingEntity building : buildings) {
                    double latitude = building.getLatitude();
                    double longitude = building.getLongitude();
                    Marker marker = mapView.map.addMarker(new MarkerOptions().title(building.getName())
                            .icon(BitmapDescriptorFactory.fromResource(com.weltazo.sdk.R.drawable.ic_marker_location))
                            .position(new LatLng(latitude, longitude)));
                    // Keys each building by its marker id, so a marker click can be mapped back to
                    // its BuildingEntity.
                    mapView.buildingEntities.put(marker.getId(), building);
                }
            }

            // A center deferred by addPath is applied at zoom 16 and then cleared, so it is only
            // used once.
            if (pendingCenter != null) {
                mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(pendingCenter, 16));
                pendingCenter = null;
            }
        }
    }

    @Override
    public final void update() {
        // Resumes the view on every call. The location listener is added only once onMapReady has
        // run; before that, onMapReady adds it itself.
        mapView.onResume();
        // Listens again for the location that stopMapUpdates stopped; before the map is ready,
        // onMapReady registers it.
        if (googleMap != null) {
            OutdoorLocationProvider locationProvider = ServiceProvider.getOutdoorLocationProvider();
            if (locationProvider != null) {
                locationProvider.addListener(0, this);
            }
        }
    }

    public final void stopMapUpdates() {
        // The listener is removed only when the SDK is initialized. The view is paused only while
        // it is shown.
        if (Weltazo.isInitialized()) {
            OutdoorLocationProvider locationProvider = ServiceProvider.getOutdoorLocationProvider();
            if (locationProvider != null) {
                locationProvider.removeListener(this);
            }
        }
        if (mapView.isShown()) {
            mapView.onPause();
        }
    }

    @Override
    public final void onUserMarkerClick() {
        LocationProvider locationProvider = ServiceProvider.getLocationProvider();
        // With no location provider, LocationEntity.NULL is used, so the mapId check below decides
        // whether anything happens.
        LocationEntity locationEntity = (locationProvider == null) ? LocationEntity.NULL : locationProvider.getLastResult();
        // Switches indoors only when the last result has a positive map id and that map belongs to
        // this venue. A located map in another venue is ignored.
        if (locationEntity.mapId > 0) {
            MapEntity currMap = Database.getMap(locationEntity.mapId);
            if (currMap.getVenueId() == locationState.getVenueId()) {
                stateListener.onMapStateChanged(WFMapView.MapState.INDOOR, Database.getMap(locationEntity.mapId), true, null);
            }
        }
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Only moves the location marker. The camera is not changed here, even while followingUser
        // is true.
        mapView.updateLocationMarker(location);
    }

    @Override
    public final boolean zoomIn() {
        if (mapView.map != null) {
            mapView.map.animateCamera(CameraUpdateFactory.zoomIn());
        }
        // Reports true whether or not a map is set.
        return true;
    }

    @Override
    public final boolean zoomOut() {
        // With no map there is nothing to zoom, and true is returned.
        if (mapView.map == null) {
            return true;
        }
        mapView.map.animateCamera(CameraUpdateFactory.zoomOut());
        // Reads the camera zoom just after starting the zoom-out animation.
        float zoomLevel = mapView.getMap().getCameraPosition().zoom;
        float minZoom = mapView.getMap().getMinZoomLevel();
        Log.d("zoomLevel", String.valueOf(zoomLevel));
        Log.d("minZoomLevel", String.valueOf(minZoom));
        // Returns false when that zoom is at or below the map's minimum. For example, zoom 2 with
        // a minimum of 2 gives false; zoom 5 gives true.
        if (zoomLevel <= minZoom) {
            Log.d("OutdoorMapController", "Min zoom level");
            return false;
        }
        return true;
    }

    @Override
    public void setMapRotation(float degree, boolean animate) {
        // ignored functionality
    }

    @Override
    public float getMapRotation() {
        // ignored functionality
        return 0;
    }

    @Override
    public void resetMapRotation(boolean animate) {
        // ignored functionality
    }

    @Override
    public float getDefaultMapRotation() {
        // ignored functionality
        return 0;
    }

    @Override
    public void setMapRotationEnabled(boolean enabled) {
        // ignored functionality
    }

    @Override
    public boolean isMapRotationEnabled() {
        // ignored functionality
        return false;
    }

    @Override
    public final void onZoomChanged(int currentZoomLevel) {
        if (debugEnabled) {
            Log.d(logTag, "NEW zoom level = " + currentZoomLevel);
        }
        // At zoom 18 or more, the indoor view opens only when exactly one building's point is
        // inside the visible bounds. Zero or two buildings leave the map as it is.
        if (currentZoomLevel >= 18) {
            VisibleRegion visibleRegion = mapView.getMap().getProjection().getVisibleRegion();
            List<BuildingEntity> buildings = findBuildingsInRegion(visibleRegion);
            if (buildings.size() == 1) {
                showBuildingIndoors(buildings.get(0));
                // Steps the camera back to 17 after switching, which keeps the zoom below the
                // threshold of 18.
                mapView.moveCamera(CameraUpdateFactory.zoomTo(17));
            }
        }
    }

    @Override
    public void gotoUserLocation() {
        mapView.centerOnLocation();
    }

    @Override
    public void startFollowingUser() {
        mapView.centerOnLocation();
        followingUser = true;
    }

    @Override
    public void stopFollowingUser() {
        followingUser = false;
    }

    @Override
    public boolean isFollowingUser() {
        return followingUser;
    }


    // Navigation API
    // ||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||

    @Override
    public void browseMap(WFMapEntity map) {
        // ignored functionality
    }

    /**
     * Not supported.
     */
    @Override
    public WFMapEntity getCurrentMap() {
        // Always returns the NULL entity.
        return MapEntity.NULL;
    }

    @Override
    public WFBuilding getCurrentBuilding() {
        return BuildingEntity.NULL;
    }

    @Override
    public final boolean hasPaths() {
        // True while at least one path is stored. Paths rejected by addPath never count.
        return !pathsById.isEmpty();
    }

    @Override
    public void saveCurrentView() {
        // ignored functionality
    }

    @Override
    public void restoreSavedView() {
        // ignored functionality
    }

    @Override
    public final void onPathMarkerClick(Path path, MapEntity goToMap) {
        stateListener.onMapStateChanged(WFMapView.MapState.INDOOR, goToMap, false, path.getId());
    }

    @Override
    public final void onBuildingClick(BuildingEntity building) {
        showBuildingIndoors(building);
    }

    /**
     * Switches to the indoor map of the given building.
     *
     * @param building The {@link BuildingEntity} to be shown
     */
    private void showBuildingIndoors(BuildingEntity building) {
        // The target map is built with only the building id set.
        MapEntity buildingMap = new MapEntity.Builder().setBuildingId(building.getId()).build();
        LocationProvider locationProvider = ServiceProvider.getLocationProvider();
        LocationEntity locationEntity = (locationProvider == null) ? LocationEntity.NULL : locationProvider.getLastResult();
        // Looks up the map of the last location result. The third argument tells the listener
        // whether that map's building is the clicked building.
        MapEntity currMap = Database.getMap(locationEntity.mapId);
        stateListener.onMapStateChanged(WFMapView.MapState.INDOOR, buildingMap,
                building.getId() == currMap.getBuildingId(), null);
    }

    /**
     * Method that iterates through all the {@link #buildings} and checks if they are
     * in the region.
     *
     * @param visibleRegion The region in which we should find buildings
     * @return A list of buildings
     */
    private List<BuildingEntity> findBuildingsInRegion(VisibleRegion visibleRegion) {
        // Each building is tested by its single latitude/longitude point, not by any outline. The
        // result keeps the order of the buildings list.
        List<BuildingEntity> result = new ArrayList<>();
        for (BuildingEntity building : buildings) {
            LatLng coord = new LatLng(building.getLatitude(), building.getLongitude());
            if (visibleRegion.latLngBounds.contains(coord)) {
                if (debugEnabled) {
                    Log.d(logTag, "Building " + building.getId() + " in bounds");
                }
                result.add(building);
            }
        }
        return result;
    }

    public final void addPath(@NonNull Path path) {
        // Paths with no outdoor part or with fewer than two segments return early. They are
        // neither stored nor centered.
        boolean changed = false;
        OutdoorPath googlePath = path.getOutdoorPath();
        if (googlePath == null) {
            return;
        }

        List<OutdoorSegment> segments = googlePath.getSegments();
        if (segments.size() < 2) {
            return;
        }

        String id = path.getId();
        Path existingPath = pathsById.get(id);
        // A new id is stored and drawn. An existing id is redrawn only when changed becomes true.
        if (existingPath == null) {
            pathsById.put(id, path);
            mapView.showPath(path);
        } else {
            OutdoorPath existingGooglePath = path.getOutdoorPath();
            OutdoorPath oldPath = existingPath.getOutdoorPath();
            // changed becomes true only when the two outdoor path objects differ and the new one
            // is a GoogleOutdoorPath. The old one must then be either not a GoogleOutdoorPath or
            // have a different getId. In all other cases the stored path and its drawing stay as
            // they were.
            if (existingGooglePath != oldPath) {
                if (existingGooglePath instanceof GoogleOutdoorPath) {
                    if (!(oldPath instanceof GoogleOutdoorPath)) {
                        changed = true;
                    } else {
                        GoogleOutdoorPath newPath = (GoogleOutdoorPath) existingGooglePath;
                        GoogleOutdoorPath previousPath = (GoogleOutdoorPath) oldPath;
                        if (newPath.getId() != previousPath.getId()) {
                            changed = true;
                        }
                    }
                }
            }
            if (changed) {
                // The old path is removed from the map and the view before the new one is stored
                // and shown, so each id has only one drawing.
                pathsById.remove(id);
                mapView.removePath(existingPath);

                pathsById.put(id, path);
                mapView.showPath(path);
            }
        }

        // Every accepted path, including an unchanged duplicate, recenters on the start of its
        // first segment.
        OutdoorSegment firstSegment = segments.get(0);
        OutdoorPoint startPoint = firstSegment.getStartPoint();
        LatLng center = new LatLng(startPoint.getLatitude(), startPoint.getLongitude());
        // Before the map is ready, the center is kept for onMapReady; after that, the camera moves
        // at once at zoom 16.
        if (googleMap == null) {
            pendingCenter = center;
        } else {
            mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 16f));
        }
    }


    // no-op on the outdoor map
    public static void recreateOutdoorPathToIndoorView() {

    }

    // no-op on the outdoor map
    public static void onEyeshotsEnabledChanged() {
    }

    // no-op on the outdoor map
    public static void recreateIndoorPathToOutdoorView() {
    }

    // no-op on the outdoor map
    public static void onOverlaysChanged() {
    }

    // no-op on the outdoor map
    public static void onMapClickListenerChanged() {
    }

    // no-op on the outdoor map
    public static void onItemClickListenerChanged() {
    }



}
