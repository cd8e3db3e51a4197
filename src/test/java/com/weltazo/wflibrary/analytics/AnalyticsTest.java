/*
 * Checks analytics from the app's start. A directory search with a facility opened, a published
 * location and a venue choice each store an event row. One upload round must send one CSV per
 * venue to the stub server and delete the rows it sent. A failed round must keep them for the next
 * round. Each test gets a fresh AppRun, and the SDK is released afterwards.
 */
package com.weltazo.wflibrary.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.weltazo.android.AppRun;
import com.weltazo.android.R;
import com.weltazo.android.content.WhatsHereActivity;
import com.weltazo.android.content.details.ContentDetailsActivity;
import com.weltazo.android.content.venues.VenuesActivity;
import com.weltazo.android.locate.LocationEntity;
import com.weltazo.lib.ui.content.base.BaseCategorizedContentFragment;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.sdk.Weltazo;
import com.weltazo.stubs.server.VenueServer;
import com.weltazo.wflibrary.database.Database;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;

/** Analytics from the app's start: the screens a user opens record events, an upload round sends them. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Matches the timestamp that ends each CSV row, "dddd-dd-dd dd:dd:dd" followed by a newline.
     */
    private static final String TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n";
    private AppRun app;

    @Before
    public void setUp() throws Exception {
        app = AppRun.start();
    }

    @After
    public void tearDown() {
        app.stop();
        Weltazo.release();
    }

    /** One upload round on the manager's own thread, waited for. */
    private static void uploadRound() {
        // The upload is posted to the manager's looper thread; idling every live looper whose
        // thread is named "AnalyticsManager" runs that work before returning.
        ServiceProvider.getAnalyticsManager().upload();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("AnalyticsManager") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    private int storedRows() {
        // Counts only venue 1's rows; venue 2's row is checked separately.
        return Database.getAnalyticsDatabase().getByVenue(1).size();
    }

    @Test
    public void eventsOfTheScreensOpenedReachTheServerAsGzipCsvAndLeaveTheTable() {
        // Directory: search "coffee" and open the facility found
        app.dashboard.findViewById(R.id.directory).performClick();
        // The directory button starts WhatsHereActivity, which is built from the started intent.
        final WhatsHereActivity whatsHere = Robolectric.buildActivity(WhatsHereActivity.class,
                shadowOf(app.dashboard).getNextStartedActivity()).setup().get();
        AppRun.idle(1000);
        ((TextView) whatsHere.findViewById(R.id.search_src_text)).setText("coffee");
        AppRun.idle(500);
        // "android:switcher:<pager id>:0" is the tag FragmentPagerAdapter gives the pager's first
        // page, so this finds the first tab's list and opens facility 5101.
        clickChild(((BaseCategorizedContentFragment) whatsHere.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + whatsHere.findViewById(R.id.pager).getId() + ":0")).getListView(), 5101);
        Robolectric.buildActivity(ContentDetailsActivity.class, shadowOf(whatsHere).getNextStartedActivity()).setup();
        // Publishing a location at cell 1101, point (250,300) on map 11 stores the row
        // "0,250,300,11" checked below.
        ServiceProvider.getLocationProvider().publishToAll(new LocationEntity(1101, 250, 300, 1f, 11, 0f, 1f));
        // Locations: choose the other venue
        app.dashboard.findViewById(R.id.locations).performClick();
        final VenuesActivity venues = Robolectric.buildActivity(VenuesActivity.class,
                shadowOf(app.dashboard).getNextStartedActivity()).setup().get();
        AppRun.idle(300);
        // Choosing venue 2 stores its event under venue 2 rather than venue 1.
        clickChild((ExpandableListView) venues.findViewById(android.R.id.list), 2);
        // Waits for venue 2's row; by then venue 1 holds three rows: search, facility and
        // location.
        assertTrue(AppRun.waitFor(() -> Database.getAnalyticsDatabase().getByVenue(2).size() == 1));
        assertEquals(3, storedRows());

        uploadRound();

        final JsonArray uploads = app.server.getAnalytics();
        // One upload is expected for each venue, venue 1's first.
        assertEquals(2, uploads.size());
        final JsonObject upload = uploads.get(0).getAsJsonObject();
        assertEquals(1, upload.get("venue").getAsLong());
        final String csv = upload.get("csv").getAsString();
        // The "(?s)(.*\n)?" prefix lets a row sit anywhere in the CSV, so row order is not tested.
        // The second field differs per action: 4 for the search, 2 for the facility, 0 for the
        // location.
        assertTrue(csv, csv.matches("(?s)(.*\n)?\\d+,4,-?\\d+,-?\\d+,\\d+,0,coffee,," + TIME + ".*"));
        assertTrue(csv, csv.matches("(?s)(.*\n)?\\d+,2,-?\\d+,-?\\d+,\\d+,0,f,5101," + TIME + ".*"));
        assertTrue(csv, csv.matches("(?s)(.*\n)?\\d+,0,250,300,11,0,,," + TIME + ".*"));
        assertEquals(2, uploads.get(1).getAsJsonObject().get("venue").getAsLong());
        // Venue 2's CSV must match as a whole, so it holds exactly one row, with 3 in the second
        // field and venue 2 as the value.
        assertTrue(uploads.get(1).toString(), uploads.get(1).getAsJsonObject().get("csv").getAsString()
                .matches("\\d+,3,-?\\d+,-?\\d+,\\d+,0,2,," + TIME));
        // A successful round deletes the rows it sent.
        assertEquals(0, storedRows());
    }

    /** Clicks the list's item of that id, as a user's tap would. */
    private static void clickChild(ExpandableListView list, long id) {
        final ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Every group and child is searched, so each child with that id is clicked, and none is
        // clicked if no child matches.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (adapter.getChildId(g, c) == id) {
                    // The group must be expanded for the child to have a flat list position to
                    // click.
                    list.expandGroup(g);
                    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), id);
                }
            }
        }
    }

    @Test
    public void failedUploadKeepsTheRowsForTheNextRound() throws Exception {
        // The port is kept so that the restarted server answers at the URL the SDK already uses.
        final int port = URI.create(app.server.getBaseUrl()).getPort();
        // One venue event is added directly, so exactly one row is waiting.
        ServiceProvider.getAnalyticsManager().trackEvent(AnalyticsEntity.TYPE_VENUE, "1", "");
        app.server.stop();

        uploadRound();
        // With the server down the round fails, and the row stays.
        assertEquals(1, storedRows());

        final VenueServer restarted = VenueServer.start(port);
        uploadRound();
        restarted.stop();

        // The second round reaches the restarted server with one upload and then clears the table.
        assertEquals(1, restarted.getAnalytics().size());
        assertEquals(0, storedRows());
    }
}
