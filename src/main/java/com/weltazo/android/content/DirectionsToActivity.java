/*
 * Builds the tab set for choosing a destination to get directions to. It adds a categories list
 * and an A-to-Z list, and both receive a bundle flag that turns their clicks into directions
 * requests. A buildings tab is added only when the active venue has more than one building, and a
 * saved-locations tab comes last. The base pager activity calls setupTabs once during creation and
 * sizes its pager from the tabs added here.
 */
package com.weltazo.android.content;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.weltazo.android.R;
import com.weltazo.android.content.lists.AZFragment;
import com.weltazo.android.content.lists.BuildingsContentFragment;
import com.weltazo.android.content.lists.ContentPagerActivity;
import com.weltazo.android.content.lists.FacilitiesFragment;
import com.weltazo.android.content.lists.SavedLocationsFragment;
import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.database.Database;

public class DirectionsToActivity extends ContentPagerActivity {
    
    private static final String TAG = DirectionsToActivity.class.getSimpleName();
    
    @SuppressLint("DefaultLocale")
    @Override
    protected final void setupTabs(ActionBar mActionBar, TabPagerAdapter mTabPagerAdapter) {
        // One bundle is shared by both facility tabs. FacilityContentFragment reads the
        // "content_directions" key in onActivityCreated, so a click opens the map with that
        // facility as destination instead of opening its details.
        Bundle tabArgs = new Bundle();
        tabArgs.putBoolean("content_directions", true);

        // Categories
        mTabPagerAdapter.addTab(mActionBar.newTab().setText(R.string.categories), FacilitiesFragment.class, tabArgs);
        // A to Z
        mTabPagerAdapter.addTab(mActionBar.newTab().setText(R.string.a_to_z), AZFragment.class, tabArgs);
        // Buildings
        if (Database.getAllBuildingsInVenue(Weltazo.getActiveState().getVenueId()).size() > 1) {
            // This tab is added only when the venue has two or more buildings; otherwise Saved
            // Locations becomes the third tab. It gets no arguments, and its clicks always open
            // the map.
            mTabPagerAdapter.addTab(mActionBar.newTab().setText(R.string.buildings), BuildingsContentFragment.class, null);
        }
        // Saved Locations
        mTabPagerAdapter.addTab(mActionBar.newTab().setText(R.string.savedLocation), SavedLocationsFragment.class, null);
    }

}
