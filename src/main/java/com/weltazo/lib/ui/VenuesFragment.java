/*
 * Opens a venue's map screen, loading whatever the venue needs first. A public call checks the
 * local Database for the venue's buildings and, when there are none, fetches them before coming
 * back. It then reuses the SDK's init state if it already covers the venue, or starts an
 * asynchronous venue init that sets the active state and shows every map in the venue. It then
 * fills in the building and map ids and hands them to the subclass through openVenueMap. Each
 * running call is kept in a field, so lifecycle callbacks can hide, re-show or cancel its progress
 * dialog.
 */
package com.weltazo.lib.ui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.weltazo.lib.AppResources;
import com.weltazo.lib.ui.dialog.ProgressDialogFragment;
import com.weltazo.sdk.LocationState;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.sdk.VenueLocationState;
import com.weltazo.sdk.Weltazo;
import com.weltazo.sdk.WeltazoApi;
import com.weltazo.wflibrary.content.BuildingEntity;
import com.weltazo.wflibrary.content.MapEntity;
import com.weltazo.wflibrary.database.Database;
import com.weltazo.wflibrary.tiler.TileManager;

import java.util.List;

public abstract class VenuesFragment extends Fragment
        implements ProgressDialogFragment.OnProgressDialogListener {

    private static final String TAG = VenuesFragment.class.getSimpleName();

    /**
     * Tags name the two progress dialogs in the child fragment manager, so every show and dismiss
     * for a task targets the same dialog.
     */
    private static final String TAG_LOADING_VENUE_DATA = "dialog:loading_venue_data";
    private static final String TAG_LOADING_BUILDINGS = "dialog:loading_buildings";

    /**
     * Non-null only while its call is running; each listener clears it first, and onPause,
     * onResume and cancel use it to tell whether a load is still in progress.
     */
    @Nullable private WeltazoApi.AsyncApiTask initTask = null;
    @Nullable private WeltazoApi.AsyncApiTask<Void> buildingsTask = null;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here stops a late result from touching the child fragment manager or context
        // after the fragment is gone.
        cancel();
    }

    public void gotoVenue(long venueId) {
        // A building id of 0 means the first building of the venue, once the venue has been
        // loaded. A venue whose buildings are not stored yet fetches them, then comes back through gotoVenue.
        if (Database.getAllBuildingsInVenue(venueId).isEmpty()) {
            fetchBuildings(venueId);
        } else {
            gotoBuilding(venueId, 0);
        }
    }

    public void gotoBuilding(long venueId, long buildingId) {
        gotoVenue(venueId, buildingId);
    }

    /**
     * When the init state already belongs to this venue, it becomes the active state and its own
     * map opens directly, so buildingId is not used on that path.
     */
    private void gotoVenue(final long venueId, final long buildingId) {
        if (Weltazo.getInitState().getVenueId() == venueId) {
            Weltazo.setActiveState(Weltazo.getInitState());
            openVenueMap(venueId, Weltazo.getActiveState().getMapId());
        } else {
            // The dialog is only shown while resumed; a load started otherwise gets its dialog
            // from onResume, which checks initTask.
            if (isResumed()) {
                ProgressDialogFragment.show(getChildFragmentManager(), TAG_LOADING_VENUE_DATA,
                        null, getString(AppResources.ResourceStrings.wf_loading_message_loading));
            }
            initTask = Weltazo.getApi().initVenue(venueId, WeltazoApi.VenueLoadingMode.INTERACTIVE, null)
                    .asyncCall()
                    .execute(new WeltazoApi.ApiListener<LocationState>() {
                        @Override
                        public void onResult(LocationState initState) {
                            initTask = null;
                            if (initState == null) {
                                ProgressDialogFragment.dismiss(getChildFragmentManager(),
                                        TAG_LOADING_VENUE_DATA);
                                Toast.makeText(getActivity(),
                                        AppResources.ResourceStrings.wf_error_failed_load_venue,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Weltazo.setActiveState(initState);
                                List<MapEntity> allMaps =
                                        Database.getAllMapsInVenue(Weltazo.getActiveState().getVenueId());
                                // Every stored map of the now active venue is passed to
                                // TileManager before any map is opened.
                                for (MapEntity map : allMaps) {
                                    TileManager.getInstance().showMap(getContext(),
                                            map.getId());
                                }
                                long buildingIdInVenue = buildingId;
                                // A building id of zero or less picks the first stored building.
                                // For example, gotoVenue(42) with stored buildings calls
                                // gotoBuilding(42, 0), and the building comes from
                                // allBuildings.get(0). An empty list ends the load with the error
                                // toast and opens nothing.
                                if (buildingId <= 0) {
                                    List<BuildingEntity> allBuildings = Database.getAllBuildingsInVenue(venueId);
                                    if (allBuildings.isEmpty()) {
                                        ProgressDialogFragment.dismiss(getChildFragmentManager(),
                                                TAG_LOADING_VENUE_DATA);
                                        Toast.makeText(getActivity(),
                                                AppResources.ResourceStrings.wf_error_failed_load_venue,
                                                Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    buildingIdInVenue = allBuildings.get(0).getId();
                                }
                                ProgressDialogFragment.dismiss(getChildFragmentManager(),
                                        TAG_LOADING_VENUE_DATA);
                                gotoMapView(venueId, buildingIdInVenue);
                            }
                        }

                        @Override
                        public void onError(int code) {
                            initTask = null;
                            ProgressDialogFragment.dismiss(getChildFragmentManager(), TAG_LOADING_VENUE_DATA);
                            Toast.makeText(getActivity(), AppResources.ResourceStrings.wf_error_failed_load_venue,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Expects the building to have at least one stored map and the active state to be a
     * VenueLocationState. The first map becomes the state's current map before the subclass is
     * asked to open it.
     */
    private void gotoMapView(long venueId, long buildingId) {
        ServiceProvider.getAnalyticsManager().trackEvent(3, String.valueOf(venueId), "");
        MapEntity firstMap = Database.getAllMapsInBuilding(buildingId).get(0);
        VenueLocationState state = (VenueLocationState) Weltazo.getActiveState();
        state.setBuildingId(buildingId);
        state.setMapId(firstMap.getId());
        openVenueMap(venueId, firstMap.getId());
    }

    private void fetchBuildings(final long venueId) {
        if (isResumed()) {
            ProgressDialogFragment.show(getChildFragmentManager(), TAG_LOADING_BUILDINGS,
                    null, getString(AppResources.ResourceStrings.wf_loading_message_loading));
        }
        // buildingsTask lets onPause and onResume handle the dialog and lets cancel stop the
        // fetch.
        buildingsTask = Weltazo.getApi().fetchBuildings(venueId).asyncCall()
                .execute(new WeltazoApi.ApiListener<Void>() {
                    @Override
                    public void onResult(Void result) {
                        buildingsTask = null;
                        ProgressDialogFragment.dismiss(getChildFragmentManager(), TAG_LOADING_BUILDINGS);
                        // Once the buildings are fetched, the venue comes back through
                        // gotoVenue. A venue that still has none opens at building 0, whose load
                        // reports the failure.
                        if (Database.getAllBuildingsInVenue(venueId).isEmpty()) {
                            // Calling the one-argument gotoVenue here would see no buildings and
                            // start another fetch, looping. Going through gotoBuilding ends in the
                            // venue init instead.
                            gotoBuilding(venueId, 0);
                        } else {
                            gotoVenue(venueId);
                        }
                    }

                    @Override
                    public void onError(int code) {
                        buildingsTask = null;
                        ProgressDialogFragment.dismiss(getChildFragmentManager(), TAG_LOADING_BUILDINGS);
                        Toast.makeText(getActivity(), AppResources.ResourceStrings.wf_error_failed_load_venue,
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Pausing only hides the dialogs; the running tasks keep going, and onResume shows the dialogs
     * again while a task field is still set.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (buildingsTask != null) {
            ProgressDialogFragment.dismiss(getChildFragmentManager(), TAG_LOADING_BUILDINGS);
        }
        if (initTask != null) {
            ProgressDialogFragment.dismiss(getChildFragmentManager(), TAG_LOADING_VENUE_DATA);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (buildingsTask != null) {
            ProgressDialogFragment.show(getChildFragmentManager(), TAG_LOADING_BUILDINGS,
                    null, getString(AppResources.ResourceStrings.wf_loading_message_loading));
        }
        if (initTask != null) {
            ProgressDialogFragment.show(getChildFragmentManager(), TAG_LOADING_VENUE_DATA,
                    null, getString(AppResources.ResourceStrings.wf_loading_message_loading));
        }
    }

    /**
     * Cancelling either dialog stops both tasks, not just the one the dialog belongs to.
     */
    @Override
    public void onProgressDialogCanceled(@NonNull ProgressDialogFragment dialog) {
        cancel();
    }

    /**
     * Fields are nulled after cancelling, so onResume no longer re-shows a dialog for a stopped
     * task.
     */
    private void cancel() {
        if (buildingsTask != null) {
            buildingsTask.cancel();
            buildingsTask = null;
        }
        if (initTask != null) {
            initTask.cancel();
            initTask = null;
        }
    }

    /**
     * Called from both the reused init state path and gotoMapView with the map that should be
     * displayed.
     */
    public abstract void openVenueMap(long venueId, long mapId);
}
