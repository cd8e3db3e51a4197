/*
 * Hosts a single map fragment and drives its venue or building mode, like the tabbed venue screen
 * but without tabs. The fragment is found by tag or added once, then given the shared factory and
 * this activity as its multi-building listener. The factory survives configuration changes as the
 * non-configuration instance, while mode and venue id go into the saved-state bundle and are
 * pushed back into the fragment on restore. Back leaves building mode before it closes the
 * activity.
 */
package com.weltazo.android.content.venues;

import android.os.Bundle;

import com.weltazo.android.R;
import com.weltazo.android.WeltazoActivity;

public class VenuesMapActivity extends WeltazoActivity implements VenuesBaseFragment.MultibuildingVenueListener {
    private VenueListFactory listFactory;
    private Mode mode = Mode.VENUE;
    private long venueId = -1;

    @Override
    protected final void onCreateContent(Bundle state) {
        super.onCreateContent(state);

        setContentView(R.layout.activity_one_fragment);

        if (state != null) {
            // Reads the factory retained by onRetainCustomNonConfigurationInstance and the mode
            // and venue id written by onSaveInstanceState.
            listFactory = (VenueListFactory) getLastCustomNonConfigurationInstance();
            venueId = state.getLong("state:venue_id", -1);
            mode = Mode.valueOf(state.getString("state:mode"));
        } else {
            getBaseContext();
            listFactory = new VenueListFactory();
        }

        VenuesMapFragment fragment = (VenuesMapFragment) getSupportFragmentManager().findFragmentByTag(VenuesMapFragment.TAG);
        // After recreation the fragment manager has already restored the fragment under this tag,
        // so a new one is added only on a first launch.
        if (fragment == null) {
            fragment = new VenuesMapFragment();
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_fragment, fragment, VenuesMapFragment.TAG)
                .commit();
        }

        // The factory and listener are not saved with the fragment, so they are set on every
        // create.
        fragment.setVenuesListFactory(listFactory);
        fragment.setOnMultibuildingVenueListener(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        VenuesMapFragment fragment = (VenuesMapFragment) getSupportFragmentManager().findFragmentByTag(VenuesMapFragment.TAG);
        fragment.setVenuesListFactory(listFactory);
        fragment.setOnMultibuildingVenueListener(this);
        if (mode == Mode.BUILDING) {
            fragment.onBuildingMode(venueId);
        } else {
            fragment.onVenueMode();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("state:mode", mode.name());
        outState.putLong("state:venue_id", venueId);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return listFactory;
    }

    @Override
    public final void onMultibuildingVenueSelected(long venueId) {
        VenuesMapFragment fragment = (VenuesMapFragment) getSupportFragmentManager().findFragmentByTag(VenuesMapFragment.TAG);
        // The fragment's stateRestored flag is cleared before each mode switch, here and on Back.
        fragment.stateRestored = false;
        fragment.onBuildingMode(venueId);
        this.venueId = venueId;
        mode = Mode.BUILDING;
    }

    @Override
    public void onBackPressed() {
        if (mode == Mode.BUILDING) {
            VenuesMapFragment fragment = (VenuesMapFragment) getSupportFragmentManager().findFragmentByTag(VenuesMapFragment.TAG);
            fragment.stateRestored = false;
            fragment.onVenueMode();
            mode = Mode.VENUE;
            venueId = -1;
        } else {
            super.onBackPressed();
        }
    }
}
