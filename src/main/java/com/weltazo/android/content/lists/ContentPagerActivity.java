/*
 * Base screen for tabbed content lists. It sets up a view pager driven by action bar tabs, lets
 * each subclass choose its tabs in setupTabs, and provides a search box that filters every page.
 * TabPagerAdapter keeps tabs and pages in step both ways: selecting a tab moves the pager, and
 * swiping the pager selects the tab. The filter finds each page's fragment through the tag
 * FragmentPagerAdapter gives it. unregisterReceivers, which the list fragments call on item
 * clicks, reports the current search text to analytics.
 */
package com.weltazo.android.content.lists;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;

import com.weltazo.android.R;
import com.weltazo.android.WeltazoActivity;
import com.weltazo.lib.ui.content.base.BaseCategorizedContentFragment;
import com.weltazo.sdk.ServiceProvider;

import java.util.ArrayList;

public abstract class ContentPagerActivity extends WeltazoActivity {
    
    private static final String TAG = ContentPagerActivity.class.getSimpleName();
    
    private ViewPager pager;
    private TabPagerAdapter adapter;
    /**
     * Set in onCreateOptionsMenu and read by unregisterReceivers, so that method needs the options
     * menu to exist first.
     */
    private SearchView searchView;

    @Override
    protected final void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);

        setContentView(R.layout.activity_content_pager);

        // Tabs drive page navigation, so the action bar is switched to tab mode when there is one.
        final ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }

        this.pager = ((ViewPager) findViewById(R.id.pager));
        // The adapter field is still null at this point. The real adapter is attached by the
        // TabPagerAdapter constructor below.
        this.pager.setAdapter(this.adapter);
        
        // Tabs
        this.adapter = new TabPagerAdapter(this.getSupportFragmentManager(), mActionBar, this.pager);
        // Subclasses add their tabs here. Each addTab call appends a page and an action bar tab at
        // the same index.
        setupTabs(mActionBar, adapter);
        
        // Decide offscreen limit
        this.pager.setOffscreenPageLimit(this.adapter.getCount());
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.content_menu, menu);

        // Filter menu
        this.searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        this.searchView.setQueryHint(getResources().getString(R.string.filter_content));
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // EVENTS
            @Override
            public final boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling. Filtering
                // already happens on each text change.
                return false;
            }
            @Override
            public final boolean onQueryTextChange(String newText) {
                // Filter the content fragment of every page
                final int pageCount = ContentPagerActivity.this.adapter.getCount();
                final FragmentManager fm = ContentPagerActivity.this.getSupportFragmentManager();
                for (int i = 0; i < pageCount; i++) {
                    // makeSwitcherTag rebuilds the tag FragmentPagerAdapter gives each page from
                    // the pager id and position. Pages that are not list fragments, or whose
                    // fragment does not exist yet, fail the instanceof check and are skipped.
                    Fragment fragment = fm.findFragmentByTag(
                            TabPagerAdapter.makeSwitcherTag(ContentPagerActivity.this.adapter.viewPager.getId(), i));
                    if (fragment instanceof BaseCategorizedContentFragment) {
                        ((BaseCategorizedContentFragment) fragment).filter(newText);
                    }
                }
                Log.d(TAG, "Filter text changed: " + newText.toString());
                return false;
            }
        });
        return true;
    }
    
    /**
     * Sends the current search text as analytics event 4 when it is non-empty. A query made only
     * of spaces is still sent.
     */
    public final void unregisterReceivers() {
        String queryString = searchView.getQuery().toString();
        if(!TextUtils.isEmpty(queryString)) {
            ServiceProvider.getAnalyticsManager().trackEvent(4, queryString, "");
        }
    }

    protected abstract void setupTabs(ActionBar mActionBar, TabPagerAdapter mTabPagerAdapter);

    /**
     * Serves as both the pager adapter and the tab listener. Tabs and pages share indices because
     * addTab appends to both in the same order.
     */
    public static final class TabPagerAdapter extends FragmentPagerAdapter
            implements ViewPager.OnPageChangeListener, ActionBar.TabListener {

        private final Context context;
        private final ActionBar actionBar;
        final ViewPager viewPager;
        
        private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

        public TabPagerAdapter(FragmentManager fm, ActionBar actionBar, ViewPager pager) {
            super(fm);
            // Fragments are instantiated with the pager's context.
            this.context = pager.getContext();
            this.actionBar = actionBar;
            this.viewPager = pager;
            // The adapter registers itself as the pager's adapter and page listener, so callers do
            // not need to.
            pager.setAdapter(this);
            pager.setOnPageChangeListener(this);
        }

        /**
         * The TabInfo doubles as the tab's tag, so onTabSelected can find the index by identity.
         * It joins the list before the action bar tab is added, so if adding the tab selects it,
         * the lookup already succeeds. notifyDataSetChanged then lets the pager see the new count.
         */
        public final void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
            final TabInfo info = new TabInfo(clss, args);
            tab.setTag(info);
            tab.setTabListener(this);
            this.tabs.add(info);
            this.actionBar.addTab(tab);
            this.notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            return this.tabs.size();
        }

        @Override
        public final Fragment getItem(int position) {
            TabInfo info = this.tabs.get(position);
            // FragmentPagerAdapter calls this only when no fragment exists yet under the page's
            // tag. The args may be null for tabs added without arguments.
            return Fragment.instantiate(this.context, info.fragmentClass.getName(), info.args);
        }

        // [EVENTS]

        @Override
        public final void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            Object tag = tab.getTag();
            // Matching is by reference against the stored TabInfo objects. A tag that matches no
            // entry leaves the pager where it is.
            for (int i = 0; i < this.tabs.size(); i++) {
                if (this.tabs.get(i) == tag) {
                    this.viewPager.setCurrentItem(i);
                }
            }
        }

        @Override
        public final void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) { }
        @Override
        public final void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { }

        @Override
        public final void onPageScrollStateChanged(int state) { }
        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        @Override
        public final void onPageSelected(int position) {
            // Keeps the tab bar in step with swipes. The onTabSelected that follows sets the pager
            // to the page it already shows.
            this.actionBar.setSelectedNavigationItem(position);
        }

        /**
         * Builds the tag under which the pager's fragment for a tab position is found.
         * 
         * @return The fragment tag
         */
        static String makeSwitcherTag(int viewId, int index) {
            // The string must match the format FragmentPagerAdapter uses for its page tags, or
            // lookups return null. For example, pager id 7 and index 1 give
            // "android:switcher:7:1".
            return "android:switcher:" + viewId + ":" + index;
        }

        /**
         * Holds one tab's fragment class and arguments, and its identity serves as that tab's tag.
         */
        private final class TabInfo {
            final Class<?> fragmentClass;
            final Bundle args;

            TabInfo(Class<?> fragmentClass, Bundle args) {
                this.fragmentClass = fragmentClass;
                this.args = args;
            }
        }
    }

}
