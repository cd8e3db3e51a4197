/*
 * Builds the browse tabs for the active venue: a full facilities directory, a coupons tab only
 * when the venue has coupons, then media and news. None of these tabs gets arguments, so facility
 * clicks in the directory open details rather than directions.
 */
package com.weltazo.android.content;

import android.annotation.SuppressLint;
import android.support.v7.app.ActionBar;

import com.weltazo.android.R;
import com.weltazo.android.content.lists.ContentPagerActivity;
import com.weltazo.android.content.lists.CouponsFragment;
import com.weltazo.android.content.lists.FacilitiesFragment;
import com.weltazo.android.content.lists.MediasFragment;
import com.weltazo.android.content.lists.NoticesFragment;
import com.weltazo.wflibrary.content.WFContentProvider;

public class WhatsHereActivity extends ContentPagerActivity {
    
    private static final String TAG = WhatsHereActivity.class.getSimpleName();

    @SuppressLint("DefaultLocale")
    @Override
    protected final void setupTabs(ActionBar mActionBar, TabPagerAdapter mTabPagerAdapter) {
        // Directory (all facilities)
        mTabPagerAdapter.addTab(mActionBar.newTab().setText(R.string.wf_directory), FacilitiesFragment.class, null);
        // Coupons
        if (WFContentProvider.getCouponsInVenue().size() > 0) {
            // The coupon check runs once, at tab setup. When getCouponsInVenue returns an empty
            // collection the tab is skipped, and Media and News move up one index.
            mTabPagerAdapter.addTab(mActionBar.newTab().setText(R.string.coupons), CouponsFragment.class, null);
        }
        // Media
        mTabPagerAdapter.addTab(mActionBar.newTab().setText(R.string.media), MediasFragment.class, null);
        // News
        mTabPagerAdapter.addTab(mActionBar.newTab().setText(R.string.news), NoticesFragment.class, null);
    }

}
