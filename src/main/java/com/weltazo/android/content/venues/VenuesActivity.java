/*
 * Hosts two pager pages, a list fragment and a map fragment, under matching action-bar tabs, and
 * switches both between venue mode and building mode for one venue. When a fragment reports a
 * venue with several buildings, the activity pushes building mode with that venue id into every
 * page and relabels the tabs. Back reverses this before it lets the activity close. The shared
 * VenueListFactory is handed to each fragment and carried across configuration changes as the
 * non-configuration instance. The mode, venue id and selected tab go into the saved-state bundle
 * and are pushed back into the fragments on restore.
 */
package com.weltazo.android.content.venues;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import com.weltazo.android.R;
import com.weltazo.android.WeltazoActivity;
import com.weltazo.android.misc.NoSwipeViewPager;

import java.util.ArrayList;

public class VenuesActivity extends WeltazoActivity implements VenuesBaseFragment.MultibuildingVenueListener {
    private final static String TAG = VenuesActivity.class.getSimpleName();

    private ViewPager pager;
    private VenueListFactory listFactory;
    private TabsAdapter tabsAdapter;
    /**
     * Current mode and the venue it refers to; venueId is -1 whenever mode is VENUE.
     */
    private Mode mode = Mode.VENUE;
    private long venueId = -1;

    @Override
    protected final void onCreateContent(Bundle state) {
        super.onCreateContent(state);

        pager = new NoSwipeViewPager(this);
        pager.setId(R.id.pager);
        setContentView(pager);

        int stateTab = 0;
        if (state != null) {
            // Returns what onRetainCustomNonConfigurationInstance gave back, so after a rotation
            // the same factory is reused; after the process is recreated it is null and the check
            // below builds a new one.
            listFactory = (VenueListFactory) getLastCustomNonConfigurationInstance();
            venueId = state.getLong("state:venue_id", -1);
            stateTab = state.getInt("state:tab", 0);
            // The mode key is always written by onSaveInstanceState, so valueOf gets a name saved
            // from this enum.
            mode = Mode.valueOf(state.getString("state:mode"));
        }

        if (listFactory == null) {
            getBaseContext();
            listFactory = new VenueListFactory();
        }

        // create the tabs
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // The adapter installs itself as the pager's adapter and page listener; the tab order
        // below fixes page positions 0 and 1, which updateTabs relies on.
        tabsAdapter = new TabsAdapter(getSupportFragmentManager(), actionBar, pager);
        tabsAdapter.addTab(actionBar.newTab().setText(R.string.categories), VenuesListFragment.class);
        tabsAdapter.addTab(actionBar.newTab().setText(R.string.locations), VenuesMapFragment.class);
        // Selecting the saved tab also moves the pager, through TabsAdapter.onTabSelected.
        actionBar.setSelectedNavigationItem(stateTab);

        // Relabels the tabs for a restored building mode; the fragments themselves are told the
        // mode in onRestoreInstanceState.
        updateTabs(mode);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Fragments recreated by the fragment manager do not get the factory or listener back from
        // the bundle, so each one is rewired here and given the restored mode.
        int count = tabsAdapter.getCount();
        for (int i = 0; i < count; ++i) {
            VenuesBaseFragment f = tabsAdapter.getFragment(i);
            f.setVenuesListFactory(listFactory);
            f.setOnMultibuildingVenueListener(this);
            updateTabs(mode);
            if (mode == Mode.BUILDING) {
                f.onBuildingMode(venueId);
            } else {
                f.onVenueMode();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("state:tab", getSupportActionBar().getSelectedNavigationIndex());
        outState.putString("state:mode", mode.name());
        outState.putLong("state:venue_id", venueId);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Kept across configuration changes and read back in onCreateContent.
        return listFactory;
    }

    @Override
    public final void onMultibuildingVenueSelected(long venueId) {
        // Every page is put into building mode for the chosen venue, so list and map both show
        // that venue's buildings.
        int count = tabsAdapter.getCount();
        for (int i = 0; i < count; ++i) {
            tabsAdapter.getFragment(i).onBuildingMode(venueId);
        }
        this.venueId = venueId;
        updateTabs(Mode.BUILDING);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves building mode and returns all pages to the venue view; only in venue
        // mode does it close the activity.
        if (mode == Mode.BUILDING) {
            int count = tabsAdapter.getCount();
            for (int i = 0; i < count; ++i) {
                tabsAdapter.getFragment(i).onVenueMode();
            }
            venueId = -1;
            updateTabs(Mode.VENUE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sets both tab labels for the given mode and stores it as the current mode, so both tabs must
     * already have been added.
     */
    private void updateTabs(Mode mode) {
        if (mode == Mode.BUILDING) {
            getSupportActionBar().getTabAt(0).setText(R.string.a_to_z);
            getSupportActionBar().getTabAt(1).setText(R.string.buildings);
        } else {
            getSupportActionBar().getTabAt(0).setText(R.string.categories);
            getSupportActionBar().getTabAt(1).setText(R.string.locations);
        }
        this.mode = mode;
    }

    /**
     * Keeps pager pages and action-bar tabs in step: choosing a tab moves the pager, and settling
     * on a page selects its tab.
     */
    private final class TabsAdapter extends FragmentPagerAdapter implements
            ViewPager.OnPageChangeListener, ActionBar.TabListener {

        private final Context context;
        private final ActionBar actionBar;
        private final ViewPager viewPager;
        private final ArrayList<TabInfo> tabs = new ArrayList<>();

        /**
         * Per-tab record also used as the tab's tag; onTabSelected finds a tab's page index by
         * matching this object by identity.
         */
        private final class TabInfo {
            final Class<?> fragmentClass;
            final Bundle arguments;

            TabInfo(Class _class) {
                fragmentClass = _class;
                arguments = null;
            }
        }

        public TabsAdapter(FragmentManager fm, ActionBar ab, ViewPager pager) {
            super(fm);
            context = pager.getContext();
            actionBar = ab;
            viewPager = pager;
            viewPager.setAdapter(this);
            viewPager.setOnPageChangeListener(this);
        }

        public final void addTab(ActionBar.Tab tab, Class<?> fragmentClass) {
            final TabInfo info = new TabInfo(fragmentClass);
            tab.setTag(info);
            tab.setTabListener(this);
            tabs.add(info);
            actionBar.addTab(tab);
            notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            return tabs.size();
        }

        public final VenuesBaseFragment getFragment(int position) {
            TabInfo info = tabs.get(position);
            // Looks up the fragment the pager already added, under the tag FragmentPagerAdapter
            // gives by default from view id and position; if none exists yet, a new one is
            // instantiated and wired to the factory and this activity.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + position);
            VenuesBaseFragment casted;
            if (fragment != null) {
                casted = (VenuesBaseFragment) fragment;
            } else {
                casted = (VenuesBaseFragment) Fragment.instantiate(context, info.fragmentClass.getName(), info.arguments);
                casted.setVenuesListFactory(listFactory);
                casted.setOnMultibuildingVenueListener(VenuesActivity.this);
            }
            return casted;
        }

        @Override
        public final Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it finds no fragment under its tag, so
            // here getFragment takes the instantiate branch.
            return getFragment(position);
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        @Override
        public final void onPageSelected(int position) {
            actionBar.setSelectedNavigationItem(position);
        }

        @Override
        public final void onPageScrollStateChanged(int state) { }

        @Override
        public final void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            Object tag = tab.getTag();
            // Tab and page indexes match because addTab appends to the list and the action bar in
            // the same order.
            for (int i = 0; i < tabs.size(); ++i) {
                if (tabs.get(i) == tag) {
                    viewPager.setCurrentItem(i);
                }
            }
        }

        @Override
        public final void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) { }

        @Override
        public final void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { }

    }
}
