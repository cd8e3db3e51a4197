/*
 * Opens What's here from a running dashboard and checks its tabs, the categorised lists in each
 * tab, search across all tabs, and the ContentDetailsActivity screens reached from list rows,
 * including recreation and going offline. Robolectric does not start activities itself, so each
 * hop takes the Intent the previous activity recorded through getNextStartedActivity and builds
 * the next activity from it, then idles so loading can settle. The helpers reach a tab's
 * ExpandableListView through the "android:switcher:<pager id>:<position>" tag that
 * FragmentPagerAdapter gives its pages, and flatten its adapter into strings. The AppRun handle
 * sits in a field so the @After method can stop it whichever test ran.
 */
package com.weltazo.android.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltazo.android.AppRun;
import com.weltazo.android.MapActivity;
import com.weltazo.android.R;
import com.weltazo.android.content.details.ContentDetailsActivity;
import com.weltazo.android.content.venues.VenuesActivity;
import com.weltazo.lib.ui.content.base.BaseCategorizedContentFragment;
import com.weltazo.wflibrary.content.WFCategory;
import com.weltazo.wflibrary.content.WFSubContent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What's here, its lists and the details screens, from the app's start against the stand-in venue. */
@RunWith(RobolectricTestRunner.class)
public class WhatsHereTest {

    private AppRun app;

    @After
    public void stop() {
        if (app != null) app.stop();
    }

    @Test
    public void directoryListsFacilitiesByCategoryAndSearchNarrowsEveryTab() throws Exception {
        WhatsHereActivity whatsHere = openWhatsHere();
        // Tab names come from the support action bar in tab order.
        assertEquals(Arrays.asList("Directory", "Coupons", "Media", "News"), tabs(whatsHere));
        // The expected strings follow the adapter's group-then-child order, each child prefixed
        // with its group's category title.
        assertEquals(Arrays.asList("Food: Coffee Corner", "Food: Sky Restaurant", "Services: Information Desk",
                "Services: Pharmacy", "Shops: Book Nook"), listed(whatsHere, 0, true));

        // Submit false only changes the query text; the one-second idle gives the filter time to
        // reach all four tabs before each is read.
        searchBox(whatsHere).setQuery("coffee", false);
        AppRun.idle(1000);
        assertEquals(Arrays.asList("Coffee Corner"), listed(whatsHere, 0, false));
        assertEquals(Arrays.asList("Free refill"), listed(whatsHere, 1, false));
        // Media and News have nothing matching "coffee", so their lists come out empty rather than
        // unfiltered.
        assertEquals(Arrays.asList(), listed(whatsHere, 2, false));
        assertEquals(Arrays.asList(), listed(whatsHere, 3, false));
    }

    @Test
    public void couponsTabIsAbsentForAVenueWithoutActiveCoupons() throws Exception {
        // Reaches What's here through the venues list and a venue's map instead of the dashboard,
        // so the tabs belong to Riverside Terminal.
        app = AppRun.start();
        app.dashboard.findViewById(R.id.locations).performClick();
        VenuesActivity venues = Robolectric.buildActivity(VenuesActivity.class,
                shadowOf(app.dashboard).getNextStartedActivity()).setup().get();
        AppRun.idle(1000);
        ExpandableListView list = AppRun.find(venues.getWindow().getDecorView(), ExpandableListView.class);
        // The child is checked to be Riverside Terminal before it is tapped, so the row clicked is
        // the intended venue.
        assertEquals("Riverside Terminal", ((com.weltazo.wflibrary.content.VenueEntity) list.getExpandableListAdapter().getChild(1, 0)).getName());
        list.expandGroup(1);
        // performItemClick takes a flat position, so the group and child are packed and converted;
        // the group is expanded first so the child has a flat position at all.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        // A one-element array lets the lambda keep the intent it found, since a lambda can only
        // capture effectively final locals.
        final Intent[] mapIntent = new Intent[1];
        // the map fragment's permission prompt may start first: wait for the map screen
        AppRun.waitFor(() -> (mapIntent[0] = shadowOf(venues).getNextStartedActivity()) != null
                && mapIntent[0].getComponent() != null
                && MapActivity.class.getName().equals(mapIntent[0].getComponent().getClassName()));
        MapActivity map = Robolectric.buildActivity(MapActivity.class, mapIntent[0]).setup().get();
        AppRun.idle(1000);

        // The menu click is simulated on the shadow; What's here is then built from the intent it
        // started.
        shadowOf(map).clickMenuItem(R.id.action_whats_here);
        WhatsHereActivity whatsHere = Robolectric.buildActivity(WhatsHereActivity.class,
                shadowOf(map).getNextStartedActivity()).setup().get();
        assertEquals(Arrays.asList("Directory", "Media", "News"), tabs(whatsHere));
    }

    @Test
    public void facilityDetailsShowItsPage() throws Exception {
        ActivityController<ContentDetailsActivity> controller = openDetails(openWhatsHere(), 0, "Coffee Corner");
        ContentDetailsActivity details = controller.get();
        assertEquals("Coffee Corner", details.getTitle().toString());
        // The expected URL joins the server's base URL straight onto the page path, so it relies
        // on getBaseUrl ending with a slash.
        assertEquals(app.server.getBaseUrl() + "v1/pages/facility5101.html",
                shadowOf(AppRun.find(details.getWindow().getDecorView(), android.webkit.WebView.class)).getLastLoadedUrl());

        // turning the device keeps one page, not a second one over the restored one
        controller.recreate();
        AppRun.idle(500);
        // Counting by container id rather than tag catches a second page added under any tag.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getId() == R.id.content_fragment).count());
    }

    @Test
    public void mediaDetailsLoadItsImage() throws Exception {
        ContentDetailsActivity details = openDetails(openWhatsHere(), 2, "Floor plan").get();
        // The image layout is polled until visible before title and drawable are checked, as the
        // image arrives after the screen is built.
        AppRun.waitFor(() -> details.findViewById(R.id.wf_media_image_layout).getVisibility() == View.VISIBLE);
        assertEquals("Floor plan", ((TextView) details.findViewById(R.id.wf_media_image_title)).getText().toString());
        assertNotNull(((ImageView) details.findViewById(R.id.wf_media_image)).getDrawable());
    }

    @Test
    public void offlineNoticeOnADetailsPageSurvivesATurn() throws Exception {
        ActivityController<ContentDetailsActivity> controller = openDetails(openWhatsHere(), 2, "Floor plan");
        ConnectivityManager connectivity = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the activity created by the next
        // recreate.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        controller.recreate(); // resumes offline: the notice shows
        AppRun.idle(300);
        controller.recreate(); // the notice is restored with the page
        AppRun.idle(300);
        // After the second recreate, the dialog showing must still be the connection error notice.
        assertEquals(controller.get().getString(R.string.wf_error_connection_message),
                ((TextView) AppRun.showingDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void newsListsOnlyTheNoticesOnDisplayNow() throws Exception {
        // "Holiday hours" ended in 2019, "Late opening" has no end
        assertEquals(Arrays.asList("Late opening"), listed(openWhatsHere(), 3, false));
    }

    private WhatsHereActivity openWhatsHere() throws Exception {
        app = AppRun.start();
        app.dashboard.findViewById(R.id.directory).performClick();
        WhatsHereActivity whatsHere = Robolectric.buildActivity(WhatsHereActivity.class,
                shadowOf(app.dashboard).getNextStartedActivity()).setup().get();
        AppRun.idle(1000);
        return whatsHere;
    }

    /**
     * Walks every group of the tab's list for children with this title and clicks each match,
     * expanding its group first, then builds ContentDetailsActivity from the intent What's here
     * started and idles 500 ms. With no match nothing is clicked, so no details intent is started.
     */
    private static ActivityController<ContentDetailsActivity> openDetails(WhatsHereActivity whatsHere, int tab, String title) {
        ExpandableListView list = list(whatsHere, tab);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Titles must match exactly, case included.
                if (((WFSubContent) adapter.getChild(g, c)).getTitle().equals(title)) {
                    list.expandGroup(g);
                    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                }
            }
        }
        ActivityController<ContentDetailsActivity> details = Robolectric.buildActivity(ContentDetailsActivity.class,
                shadowOf(whatsHere).getNextStartedActivity()).setup();
        AppRun.idle(500);
        return details;
    }

    private static List<String> tabs(WhatsHereActivity whatsHere) {
        ActionBar bar = whatsHere.getSupportActionBar();
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < bar.getTabCount(); i++) tabs.add(bar.getTabAt(i).getText().toString());
        return tabs;
    }

    /** The tab's items, as "Category: title" when withCategories. */
    private static List<String> listed(WhatsHereActivity whatsHere, int tab, boolean withCategories) {
        // Children are read from the adapter, not from row views, so items in collapsed groups are
        // listed too.
        ExpandableListAdapter adapter = list(whatsHere, tab).getExpandableListAdapter();
        List<String> items = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                String title = ((WFSubContent) adapter.getChild(g, c)).getTitle();
                items.add(withCategories ? ((WFCategory) adapter.getGroup(g)).getTitle() + ": " + title : title);
            }
        }
        return items;
    }

    /**
     * Tab indexes here are pager positions; a page the pager has not created gives null, and
     * getListView then throws.
     */
    private static ExpandableListView list(WhatsHereActivity whatsHere, int tab) {
        ViewPager pager = whatsHere.findViewById(R.id.pager);
        return ((BaseCategorizedContentFragment) whatsHere.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + tab)).getListView();
    }

    /**
     * Found by type in the window's view tree, so only one SearchView is expected on the screen.
     */
    private static SearchView searchBox(WhatsHereActivity whatsHere) {
        return AppRun.find(whatsHere.getWindow().getDecorView(), SearchView.class);
    }
}
