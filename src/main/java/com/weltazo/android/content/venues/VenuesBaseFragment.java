/*
 * Common base for the venue pages: keeps each page's mode and venue id, and intercepts venue
 * navigation so a venue with more than one building is reported to a listener instead of opened.
 */
package com.weltazo.android.content.venues;

import com.weltazo.lib.ui.VenuesFragment;
import com.weltazo.wflibrary.database.Database;

public abstract class VenuesBaseFragment extends VenuesFragment {

    interface MultibuildingVenueListener {
        void onMultibuildingVenueSelected(long venueId);
    }

    private Mode mode = Mode.VENUE;
    private long venueId = -1;
    private MultibuildingVenueListener onMultibuildingVenueListener;

    abstract void setVenuesListFactory(VenueListFactory factory);

    @Override
    public void openVenueMap(long venueId, long floorId) {
        // The map is opened by floor only; the venue id is not used.
        MapLauncher.openMap(getActivity(), floorId);
    }

    public void onVenueMode() {
        // Venue mode always resets the id to -1.
        venueId = -1;
        mode = Mode.VENUE;
    }

    public void onBuildingMode(long venueId) {
        this.venueId = venueId;
        mode = Mode.BUILDING;
    }

    public Mode getMode() {
        return mode;
    }

    public long getVenueId() {
        return venueId;
    }

    @Override
    public void gotoVenue(long venueId) {
        if (Database.getAllBuildingsInVenue(venueId).size() > 1) {
            // With no listener set, choosing a multi-building venue does nothing.
            if (onMultibuildingVenueListener != null) {
                onMultibuildingVenueListener.onMultibuildingVenueSelected(venueId);
            }
        } else {
            super.gotoVenue(venueId);
        }
    }

    public void setOnMultibuildingVenueListener(MultibuildingVenueListener onMultibuildingVenueListener) {
        this.onMultibuildingVenueListener = onMultibuildingVenueListener;
    }
}
