/*
 * Shows venues, or the buildings of one venue, as markers on a Google map along with the user's
 * outdoor position. refreshMarkers clears the map and rebuilds the markers for the current mode,
 * recording each marker id against its entity so an info-window tap opens that venue or building.
 * Location fixes arrive through onLocationChanged, which moves a user marker and an accuracy
 * overlay, and on the first fix also moves the camera. The camera position is saved across
 * recreation and replayed on resume; once state has been restored, automatic camera moves are
 * skipped. refreshMarkers needs both the factory and the map, so it does nothing until both are
 * set.
 */
package com.weltazo.android.content.venues;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.weltazo.android.R;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.sdk.location.OutdoorLocationProvider;
import com.weltazo.wflibrary.content.BuildingEntity;
import com.weltazo.wflibrary.content.VenueEntity;

import java.util.HashMap;
import java.util.List;

public class VenuesMapFragment extends VenuesBaseFragment implements LocationListener,
        GoogleMap.OnInfoWindowClickListener {
    /* local */
    public static final String TAG = VenuesMapFragment.class.getSimpleName();

    /* instances */
    private VenueListFactory venuesListFactory;

    /* MAP specific instances */
    private GoogleMap map;
    /**
     * Marker id to venue; filled in venue mode and read by onInfoWindowClick.
     */
    private HashMap<String, VenueEntity> venuesByMarker = new HashMap<>();
    /**
     * Marker id to building; filled in building mode, and also tells refreshMarkers whether any
     * building was placed.
     */
    private HashMap<String, BuildingEntity> buildingsByMarker = new HashMap<>();
    /**
     * Created and removed together with accuracyOverlay; both stay null until a fix is drawn.
     */
    private Marker userMarker;
    private GroundOverlay accuracyOverlay;
    /**
     * Null until the first fix; its nullness marks the first fix, and in venue mode the fix
     * becomes the point kept in view.
     */
    private Location lastLocation;
    /**
     * Camera position to replay in onResume; set from the saved bundle or when state is saved,
     * then cleared after one use.
     */
    private MapState pendingState = null;

    /**
     * Once true, neither refreshMarkers nor onLocationChanged moves the camera on its own, so the
     * restored view is kept.
     */
    boolean stateRestored = false;

    /* life-cycle */
    @Override
    public void setVenuesListFactory(final VenueListFactory factory) {
        venuesListFactory = factory;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a map exists; MapState's bundle constructor reads the same three keys.
        // Keeping pendingState lets onResume return the camera to this spot.
        if (this.map != null) {
            pendingState = new MapState(this.map.getCameraPosition());

            outState.putDouble("state:lat", pendingState.position.latitude);
            outState.putDouble("state:lng", pendingState.position.longitude);
            outState.putFloat("state:zoom", pendingState.zoom);
        }
    }

    @Override
    public void onResume() {
        final OutdoorLocationProvider locationProvider = ServiceProvider.getOutdoorLocationProvider();
        if (locationProvider != null) {
            locationProvider.addListener(0, this);
        }

        // Assumes onCreateView has already set map.
        if (pendingState != null) {
            this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(pendingState.position, pendingState.zoom));
            pendingState = null;
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        // Unregisters the listener added in onResume so no fixes arrive while paused.
        final OutdoorLocationProvider locationProvider = ServiceProvider.getOutdoorLocationProvider();
        if (locationProvider != null) {
            locationProvider.removeListener(this);
        }

        super.onPause();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restoring from a bundle turns off automatic camera moves for the life of this fragment
        // instance.
        if (savedInstanceState != null) {
            pendingState = new MapState(savedInstanceState);
            stateRestored = true;
        }

        final OutdoorLocationProvider locationProvider = ServiceProvider.getOutdoorLocationProvider();
        if (locationProvider != null) {
            locationProvider.addListener(0, this);
        }

        // Needs the factory to be set beforehand; otherwise it returns without drawing.
        refreshMarkers();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View volatileView = inflater.inflate(R.layout.venues_map, container, false);

        final SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // The map comes from the child map fragment declared in the inflated layout.
        map = mapFragment.getMap();

        final TextView zoomIn = (TextView) volatileView.findViewById(R.id.wf_zoom_in);
        final TextView zoomOut = (TextView) volatileView.findViewById(R.id.wf_zoom_out);
        volatileView.findViewById(R.id.zoom_controls).setVisibility(View.VISIBLE);

        // At or past the zoom limit, a click disables the button instead of zooming, and each
        // successful zoom re-enables the opposite button. With zoom already at the maximum, the
        // first zoom-in click only disables zoom-in.
        zoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (map.getCameraPosition().zoom < map.getMaxZoomLevel()) {
                    map.animateCamera(CameraUpdateFactory.zoomIn());
                    zoomOut.setEnabled(true);
                } else {
                    zoomIn.setEnabled(false);
                }
            }
        });

        zoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (map.getCameraPosition().zoom > map.getMinZoomLevel()) {
                    map.animateCamera(CameraUpdateFactory.zoomOut());
                    zoomIn.setEnabled(true);
                } else {
                    zoomOut.setEnabled(false);
                }
            }
        });

        // Only zoom and scroll gestures stay on; rotation and tilt are off, and the two text
        // buttons replace the built-in zoom controls.
        final UiSettings settings = map.getUiSettings();
        settings.setMapToolbarEnabled(false);
        settings.setMyLocationButtonEnabled(false);
        settings.setZoomGesturesEnabled(true);
        settings.setCompassEnabled(false);
        settings.setRotateGesturesEnabled(false);
        settings.setScrollGesturesEnabled(true);
        settings.setTiltGesturesEnabled(false);
        settings.setZoomControlsEnabled(false);
        settings.setIndoorLevelPickerEnabled(false);

        // we don't need indoor
        map.setIndoorEnabled(false);
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(final CameraPosition cameraPosition) {
                // The listener removes itself on the first camera change, so refreshMarkers runs
                // once after the map first reports a camera position.
                map.setOnCameraChangeListener(null);
                refreshMarkers();
            }
        });
        map.setOnInfoWindowClickListener(this);

        int mapType = GoogleMap.MAP_TYPE_NORMAL;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A map type stored under this preference key overrides MAP_TYPE_NORMAL.
        mapType = prefs.getInt("weltazo:map_view", mapType);
        map.setMapType(mapType);

        return volatileView;
    }

    @Override
    public void onVenueMode() {
        super.onVenueMode();
        refreshMarkers();
    }

    @Override
    public void onBuildingMode(final long venueId) {
        super.onBuildingMode(venueId);
        refreshMarkers();
    }

    private void refreshMarkers() {
        if (venuesListFactory == null || map == null) {
            return;
        }

        // The user marker and overlay are nulled before the map is cleared, so onLocationChanged
        // recreates them instead of moving objects no longer on the map.
        if (userMarker != null) {
            userMarker.remove();
            userMarker = null;

            accuracyOverlay.remove();
            accuracyOverlay = null;
        }

        map.clear();
        // The marker id tables are emptied along with the map so ids of removed markers no longer
        // resolve.
        venuesByMarker.clear();
        buildingsByMarker.clear();

        final OutdoorLocationProvider locationProvider = ServiceProvider.getOutdoorLocationProvider();
        if (locationProvider != null) {
            // set default location
            final Location lastKnownLocation = locationProvider.getLastKnownLocation(new LocationListener() {
                @Override
                public void onLocationChanged(final Location location) {
                    VenuesMapFragment.this.onLocationChanged(location);
                }
            });

            if (lastKnownLocation != null) {
                onLocationChanged(lastKnownLocation);
            }
        }

        if (getMode() == Mode.VENUE) {
            final List<VenueEntity> venues = venuesListFactory.allVenues;
            if (venues.isEmpty()) {
                return;
            }

            // The camera fits every venue, and the user's fix when one exists.
            LatLng center = null;
            // The user's fix, or else the first venue, seeds the bounds so the camera frames both
            // it and every venue.
            if (lastLocation != null) {
                center = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            } else {
                final VenueEntity firstVenue = venues.get(0);
                center = new LatLng(firstVenue.getLatitude(), firstVenue.getLongitude());
            }

            final LatLngBounds.Builder boundsBuilder = LatLngBounds.builder().include(center);

            LatLng latlng;
            Marker marker;
            for (VenueEntity v : venues) {
                latlng = new LatLng(v.getLatitude(), v.getLongitude());
                boundsBuilder.include(latlng);

                marker = map.addMarker(new MarkerOptions().title(v.getName())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_location)).position(latlng));
                venuesByMarker.put(marker.getId(), v);
            }

            if (!stateRestored) {
                // 12 is the padding in pixels around the bounds.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 12));
            }
        } else {
            final long venueId = getVenueId();
            // All four bounds at zero mean no building has been seen yet; the first building sets
            // them and later ones widen them. Buildings at (1,2) and (3,1) give a box from (1,1)
            // to (3,2).
            double minLat = 0D, maxLat = 0D;
            double minLng = 0D, maxLng = 0D;

            LatLng latlng;
            Marker marker;
            for (BuildingEntity b : venuesListFactory.getBuildings(venueId)) {
                final double lat = b.getLatitude(), lng = b.getLongitude();
                if (maxLat == 0D && maxLng == 0D && minLat == 0D && minLng == 0D) {
                    minLat = maxLat = lat;
                    minLng = maxLng = lng;
                } else {
                    minLat = Math.min(lat, minLat);
                    maxLat = Math.max(lat, maxLat);
                    minLng = Math.min(lng, minLng);
                    maxLng = Math.max(lng, maxLng);
                }

                latlng = new LatLng(lat, lng);

                marker = map.addMarker(new MarkerOptions().title(b.getName())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_location)).position(latlng));

                buildingsByMarker.put(marker.getId(), b);
            }

            // Skipped when no building was placed, since the bounds would still be all zero.
            if (!stateRestored && !buildingsByMarker.isEmpty()) {
                final CameraUpdate update = CameraUpdateFactory
                        .newLatLngBounds(new LatLngBounds(new LatLng(minLat, minLng), new LatLng(maxLat, maxLng)), 12);
                map.animateCamera(update);
            }
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        if (location == null) {
            return;
        }

        final boolean isFirstFix = (lastLocation == null);

        // On the first fix, and only without restored state, the camera centres on the fix at the
        // map's minimum zoom level.
        if (!stateRestored && isFirstFix) {
            final LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, map.getMinZoomLevel()));
        }

        lastLocation = location;
        if (lastLocation != null) {
            final LatLng latlng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

            if (userMarker != null) {
                userMarker.setPosition(latlng);

                accuracyOverlay.setPosition(latlng);
                // The overlay is twice the accuracy radius wide in metres, so an accuracy of 15
                // gives a 30 m overlay.
                accuracyOverlay.setDimensions(lastLocation.getAccuracy() * 2.0f);
            } else {
                // An anchor of 0.5/0.5 centres the icon on the fix; the accuracy overlay is drawn
                // 60% transparent.
                userMarker = map.addMarker(new MarkerOptions().position(latlng).anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.wf_user_normal)));

                accuracyOverlay = map.addGroundOverlay(new GroundOverlayOptions()
                        .position(latlng, lastLocation.getAccuracy() * 2.0f)
                        .image(BitmapDescriptorFactory.fromResource(R.drawable.wf_map_accuracy_overlay))
                        .transparency(0.6f));
            }
        }
    }

    @Override
    public void onInfoWindowClick(final Marker marker) {
        if (getMode() == Mode.VENUE) {
            // The tapped marker is looked up in the table for the current mode.
            final VenueEntity venue = venuesByMarker.get(marker.getId());
            gotoVenue(venue.getId());
        } else {
            final BuildingEntity building = buildingsByMarker.get(marker.getId());
            gotoBuilding(getVenueId(), building.getId());
        }
    }

    /**
     * Camera target and zoom, built either from a live camera or from the saved bundle; keys
     * missing from a bundle read as 0.
     */
    private static final class MapState {
        public final LatLng position;
        public final float zoom;

        public MapState(final CameraPosition cameraPosition) {
            this.position = cameraPosition.target;
            this.zoom = cameraPosition.zoom;
        }

        public MapState(final Bundle savedInstanceState) {
            final double lat = savedInstanceState.getDouble("state:lat");
            final double lng = savedInstanceState.getDouble("state:lng");
            this.zoom = savedInstanceState.getFloat("state:zoom");

            position = new LatLng(lat, lng);
        }
    }
}
