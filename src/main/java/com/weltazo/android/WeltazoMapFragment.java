/*
 * Map screen fragment that adds a location-logging mode, venue-dependent menu items and map
 * rotation to the library map fragment. prepareMapView decides whether logging is on and creates a
 * LocationLogger; while it is on, taps on cells or on a map with a positive id are written as CSV
 * lines, content display is switched off, layer selections are dropped, and each switch to an
 * indoor map restarts a loader that fetches that map's cells to draw as overlays. onStop closes
 * the log file. Menu items route to activities, dialogs and the bug reporter, and the two private
 * loaders read cells from the Database off the main thread.
 */
package com.weltazo.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.instabug.library.Instabug;
import com.weltazo.android.content.DirectionsToActivity;
import com.weltazo.android.content.WhatsHereActivity;
import com.weltazo.android.dialogs.LayersDialogFragment;
import com.weltazo.android.locate.GatedDoubleTapProvider;
import com.weltazo.lib.ui.WFFollowUserControlView;
import com.weltazo.lib.ui.WFMapFragment;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.content.CellEntity;
import com.weltazo.wflibrary.content.MapEntity;
import com.weltazo.wflibrary.content.WFSubContent;
import com.weltazo.wflibrary.database.Database;
import com.weltazo.wflibrary.map.BoundsChecker;
import com.weltazo.wflibrary.map.CellFilter;
import com.weltazo.wflibrary.map.HeadingManager;
import com.weltazo.wflibrary.map.WFMapView;
import com.weltazo.wflibrary.scan.DeviceRssi;
import com.weltazo.wflibrary.scan.EmptyScanProvider;
import com.weltazo.wflibrary.scan.ScanListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the Weltazo Map.
 */
public class WeltazoMapFragment extends WFMapFragment implements ScanListener {

    /**
     * Loader ids handled in this class; onCreateLoader and onLoadFinished pass any other id to the
     * superclass.
     */
    private static final int LOADER_ID_CELL_LAYER = 100;
    private static final int LOADER_ID_PORTAL_CELL_LAYER = 101;

    /**
     * Looked up in onViewCreated and read by prepareMapView to turn heading rotation on or off.
     */
    @SuppressWarnings({"FieldCanBeLocal"})
    private WFFollowUserControlView myLocationButton;
    private ImageButton toggleScanButton;
    private LocationLogger locationLogger;
    /**
     * Recomputed on each prepareMapView call; it also gates the cell-layer reload in onMapSwitched
     * and layer selection in onLayersSelected.
     */
    private boolean loggingEnabled = false;
    private View scanLayout;
    /**
     * True unless the BLE scan provider is an EmptyScanProvider; set on each view creation.
     */
    private boolean usesBleScan = false;
    /**
     * Last menu passed to onCreateOptionsMenu or onPrepareOptionsMenu; the bug-report action
     * closes it before invoking Instabug.
     */
    Menu menu;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        usesBleScan = !(ServiceProvider.getBleScanProvider() instanceof EmptyScanProvider);
        scanLayout = view.findViewById(R.id.scan_layout);
        toggleScanButton = (ImageButton) view.findViewById(R.id.toggle_scan);

        super.onViewCreated(view, savedInstanceState);

        final WFMapView mapView = getMapView();
        // Cell taps are consumed only while a logger exists: a CSV line of time in milliseconds,
        // cell id, cell x, cell y and map id is appended and a toast confirms it; otherwise false
        // is returned and nothing is logged.
        mapView.setOnOverlayClickListener(new CellFilter() {
            @Override
            public boolean accept(CellEntity cell) {
                if (locationLogger != null) {
                    String logItem = System.currentTimeMillis() + ","
                            + cell.getId() + ","
                            + cell.getCoordinates().x + ","
                            + cell.getCoordinates().y + "," + cell.getMapId() + "\n";
                    locationLogger.logLocation(logItem);
                    Toast.makeText(getActivity(), R.string.location_recorded, Toast.LENGTH_SHORT).show();
                    return true;
                }
                return false;
            }
        });

        mapView.setOnMapClickListener(new BoundsChecker() {
            @Override
            public boolean isWithinBounds(int x, int y) {
                if (!Weltazo.isLocalActive()
                        && ServiceProvider.getBrowseLocationProvider() instanceof GatedDoubleTapProvider) {
                    // Posting to the main looper runs startFollowingUser after this click callback
                    // returns rather than inside it; this happens only when Weltazo.isLocalActive
                    // is false and the browse provider is a GatedDoubleTapProvider.
                    new Handler(getContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mapView.startFollowingUser();
                        }
                    });
                }
                if (locationLogger != null) {
                    long id = mapView.getCurrentMap().getId();
                    // Only maps with a positive id are logged; for example a tap at (120, 340) on
                    // map 7 appends "<millis>,-1,120,340,7" and consumes the tap by returning
                    // true.
                    if (id > 0) {
                        // -1 marks a point that is not tied to a cell
                        String logItem = System.currentTimeMillis() + ",-1,"
                                + x + "," + y + "," + id + "\n";
                        locationLogger.logLocation(logItem);
                        Toast.makeText(getActivity(), R.string.location_recorded,
                                Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }
                return false;
            }
        });

        myLocationButton = (WFFollowUserControlView) view.findViewById(R.id.wf_my_location_button);
    }

    @Override
    public void onResume() {
        super.onResume();
        ServiceProvider.getBleScanProvider();
    }

    @Override
    public void onPause() {
        super.onPause();
        ServiceProvider.getBleScanProvider();
    }

    @Override
    public void onStop() {
        // This closes the log file. The logger object itself is kept until prepareMapView runs
        // again, which replaces it when logging is enabled and clears it otherwise.
        if (locationLogger != null) {
            locationLogger.dispose();
        }
        super.onStop();
    }

    @Override
    public void updateTitle(String title) {
        getActivity().setTitle(title);
    }

    @Override
    public void onMapSwitched() {
        super.onMapSwitched();
        // CellLoader keeps the map id it was built with, so restartLoader is needed to replace the
        // old loader and load the cells of the new map; this runs only for indoor maps while
        // logging.
        if (isIndoor() && loggingEnabled) {
            getLoaderManager().restartLoader(LOADER_ID_CELL_LAYER, null, this);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.map_menu, menu);
        // These four items start out visible only in a local venue; onPrepareOptionsMenu then sets
        // the last three by map id instead.
        menu.findItem(R.id.action_directions).setVisible(isLocalVenue());
        menu.findItem(R.id.action_save_location).setVisible(isLocalVenue());
        menu.findItem(R.id.action_clear_map).setVisible(isLocalVenue());
        menu.findItem(R.id.action_layers).setVisible(isLocalVenue());
        this.menu = menu;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // do not show menu items for global map
        menu.findItem(R.id.action_directions).setVisible(isLocalVenue());

        // Save, clear and layers need a map view whose current map has a positive id; with no map
        // view they are hidden.
        boolean showLayerOptions = getMapView() != null && getMapView().getCurrentMap().getId() > 0;
        menu.findItem(R.id.action_save_location).setVisible(showLayerOptions);
        menu.findItem(R.id.action_clear_map).setVisible(showLayerOptions);
        menu.findItem(R.id.action_layers).setVisible(showLayerOptions);
        this.menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_whats_here) {
            showContentList(getActivity());
            return true;
        } else if (id == R.id.action_directions) {
            showDirectionsTo(getActivity());
            return true;
        } else if (id == R.id.action_save_location) {
            showSaveLocationDialog();
            return true;
        } else if (id == R.id.action_clear_map) {
            FlurryAgent.logEvent("Map - Clear map selected");
            onLayersSelectionCleared();
            return true;
        } else if (id == R.id.action_layers) {
            showLayersSelectorDialog();
            return true;
        } else if (id == R.id.action_bug) {
            menu.close();
            Instabug.invoke();
            return true;
        } else {
            // Items not handled above are tracked as a menu tap before the superclass handles
            // them.
            WeltazoApp app = (WeltazoApp) getActivity().getApplication();
            app.trackEvent("Menu", "Tap");
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void showContentList(@NonNull Context context) {
        startActivity(new Intent(context, WhatsHereActivity.class));
    }

    @Override
    public void showContentDetails(@NonNull Context context, @NonNull WFSubContent content) {
        // Copies the selected categories into an ArrayList because the intent extra requires one;
        // a non-null list is always passed, so the category extra is always set.
        Navigator.openContentDetails(getActivity(), content, new ArrayList<Integer>(getSelectedLayerCategories()));
    }

    @Override
    public void showDirectionsTo(@NonNull Context context) {
        startActivity(new Intent(context, DirectionsToActivity.class));
    }

    @Override
    public void showLayersSelectorDialog() {
        new LayersDialogFragment().show(getChildFragmentManager(), LayersDialogFragment.TAG);
    }

    @Override
    public void prepareMapView() {
        super.prepareMapView();

        // Logging needs a local venue plus both the logging and user-logging settings; when off
        // the logger reference is cleared, and when on a new LocationLogger, with its own file, is
        // created on every call.
        loggingEnabled = isLocalVenue()
                && Weltazo.getSettings().isLoggingEnabled()
                && Weltazo.getSettings().isUserLoggingEnabled();
        if (loggingEnabled) {
            locationLogger = new LocationLogger();
        } else {
            locationLogger = null;
        }

        toggleScanButton.setVisibility(View.GONE);
        scanLayout.setVisibility(View.GONE);

        final WFMapView mapView = getMapView();
        Map<String, String> config = Database.getVenue(Weltazo.getActiveState().getVenueId()).getConfig();
        boolean rotationEnabled = false;
        if (config != null) {
            // Boolean.valueOf yields true only for "true" in any letter case, so a missing key
            // turns rotation off, and a venue with no config keeps it off as well.
            rotationEnabled = Boolean.valueOf(config.get("mapview_enable_heading"))
                    && HeadingManager.isRotationAvailable(getContext())
                    && isIndoor()
                    && isLocalVenue();
        }

        // The rotation gesture is enabled unconditionally, while the button, the user icon and map
        // rotation follow rotationEnabled.
        mapView.setRotationGestureEnabled(true);
        myLocationButton.setRotationEnabled(rotationEnabled);
        mapView.setUserIconRotationEnabled(rotationEnabled);
        mapView.setMapRotationEnabled(rotationEnabled);
        // Content display is switched off through the ServiceProvider options whenever logging is
        // on.
        ServiceProvider.getOptions().setShowContent(!loggingEnabled);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The current map is cast to MapEntity; the cell loader takes the map itself and the
        // portal loader only its venue id.
        MapEntity currentMap = (MapEntity) getMapView().getCurrentMap();
        switch (id) {
            case LOADER_ID_CELL_LAYER:
                return new CellLoader(getActivity(), currentMap);
            case LOADER_ID_PORTAL_CELL_LAYER:
                return new PortalCellLoader(getActivity(), currentMap.getVenueId());
        }
        return super.onCreateLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        switch (loader.getId()) {
            case LOADER_ID_CELL_LAYER:
            case LOADER_ID_PORTAL_CELL_LAYER:
                // Both loaders deliver a List of cells, which replaces the map view's overlays.
                List cells = (List) data;
                getMapView().setOverlays(cells);
                break;
            default:
                super.onLoadFinished(loader, data);
                break;
        }
    }

    @Override
    public void onLayersSelected(@NonNull List<Integer> selectedLayerIds) {
        // Layer selections are dropped while logging is enabled.
        if (!loggingEnabled)
        { super.onLayersSelected(selectedLayerIds); }
    }

    @Override
    public void consume(List<DeviceRssi> item) {
    }

    private static final class CellLoader extends AsyncTaskLoader {
        private long mapId;

        CellLoader(Context context, MapEntity map) {
            super(context);
            mapId = map.getId();
            // Marking content changed here makes the first onStartLoading see takeContentChanged
            // as true and start the load; later starts without a new change do not reload.
            onContentChanged();
        }

        @Override
        protected void onStartLoading() {
            if (takeContentChanged()) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Cancels a load still in progress when the loader stops.
            cancelLoad();
        }

        @Override
        public Object loadInBackground() {
            // Runs on a background thread and returns every cell stored for the map id captured at
            // construction.
            return Database.getAllCellsInMap(mapId);
        }
    }

    private static final class PortalCellLoader extends AsyncTaskLoader {
        private long venueId;

        PortalCellLoader(Context context, long venueId) {
            super(context);
            this.venueId = venueId;
            // Same start pattern as CellLoader, keyed by venue id instead of map id.
            onContentChanged();
        }

        @Override
        protected void onStartLoading() {
            if (takeContentChanged()) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        public Object loadInBackground() {
            return Database.getAllPortalCells(venueId);
        }
    }
}
