/*
 * Drives DashboardActivity from launch through its first-run dialogs: refusing the EULA, the venue
 * notice after acceptance, a connection failure and its retry, a location error that ignores back,
 * a required update, and the unsupported-venue path that leads on to the venues map. Most tests
 * start the app with AppRun, sometimes against a VenueServer configured beforehand, then find
 * dialogs by fragment tag or read the message view of the dialog AppRun.showingDialog returns. The
 * declined-EULA test builds the activity directly with Robolectric and reads the latest dialog
 * from ShadowDialog.
 */
package com.weltazo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.weltazo.android.content.venues.VenuesMapActivity;
import com.weltazo.android.content.venues.VenuesMapFragment;
import com.weltazo.android.dialogs.NotSupportedVenueDialogFragment;
import com.weltazo.lib.ui.dialog.ConfirmationDialogFragment;
import com.weltazo.lib.ui.dialog.UpdateDialogFragment;
import com.weltazo.stubs.server.VenueServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;

@RunWith(RobolectricTestRunner.class)
public class DashboardStartTest {

    @Test
    public void declinedEulaFinishesTheApp() {
        // Built directly rather than through AppRun, so the EULA is still unanswered and the
        // latest shown dialog is expected to be it.
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(eula.isShowing());
        assertFalse(activity.isFinishing());

        // Idling the main looper runs whatever the click posted, so the finish it triggers has
        // happened before isFinishing is checked.
        eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void startShowsTheVenueNoticeAndTheAcceptedEulaIsNotAskedAgain() throws Exception {
        AppRun app = AppRun.start();
        assertEquals("Late opening", ((TextView) app.dashboard.findViewById(R.id.text)).getText().toString());

        // A second dashboard launched in the same run must not ask again; after idling, no dialog
        // may be showing at all.
        Robolectric.buildActivity(DashboardActivity.class).setup();
        AppRun.idle(300);
        assertNull(AppRun.showingDialog());
        app.stop();
    }

    @Test
    public void unreachableServerShowsTheErrorAndRetrySucceedsOnceItIsUp() throws Exception {
        // Port 0 lets the system pick a free port, and stopping at once leaves an address nothing
        // listens on, so the app's first request fails.
        VenueServer down = VenueServer.start(0);
        down.stop();
        AppRun app = AppRun.start(down);
        TextView message = AppRun.showingDialog().findViewById(android.R.id.message);
        assertEquals(app.dashboard.getString(R.string.wf_connection_failed), message.getText().toString());

        // The old base URL is parsed only for its port, so the new server answers at the exact
        // address the app already uses.
        VenueServer up = VenueServer.start(URI.create(down.getBaseUrl()).getPort());
        AppRun.clickDialogButton(DialogInterface.BUTTON_NEGATIVE); // retry
        // Success is judged by the progress fragment going away; waitFor's result is asserted so a
        // timeout fails the test.
        assertTrue(AppRun.waitFor(() -> app.dashboard.getSupportFragmentManager().findFragmentByTag("dialog:progress") == null));
        up.stop();
    }

    @Test
    public void theNoLocationErrorStaysUntilItsButtonIsPressed() throws Exception {
        AppRun app = AppRun.start();
        // The error is shown by hand with the location error text, rather than produced by a real
        // location failure.
        ConfirmationDialogFragment.newInstance(R.string.wf_init_error_location, false)
                .show(app.dashboard.getSupportFragmentManager(), "dialog:error");
        AppRun.idle(300);
        AlertDialog dialog = AppRun.showingDialog();
        assertEquals(app.dashboard.getString(R.string.wf_init_error_location), message());

        // Back goes to the dialog itself; it must still be showing afterwards.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        app.stop();
    }

    @Test
    public void requiredUpdateShowsTheUpdateDialogAndBlocks() throws Exception {
        VenueServer server = VenueServer.start(0);
        // Set before AppRun.start, so the app's first update check already receives "required".
        server.setUpdateAdvice("required");
        AppRun app = AppRun.start(server);
        // The update dialog lives in the child fragment manager of the fragment tagged
        // "fragment:init", not in the activity's own manager.
        assertNotNull(app.dashboard.getSupportFragmentManager().findFragmentByTag("fragment:init")
                .getChildFragmentManager().findFragmentByTag(UpdateDialogFragment.TAG));

        AppRun.clickDialogButton(DialogInterface.BUTTON_NEGATIVE); // not now
        assertTrue(app.dashboard.isFinishing());
        app.stop();
    }

    @Test
    public void withNoVenueHereTheAppSaysSoAndMyLocationOpensTheVenuesMap() throws Exception {
        VenueServer server = VenueServer.start(0);
        // With venue detection off, initialisation ends in the unsupported-venue dialog checked
        // below.
        server.setVenueDetection(false);
        AppRun app = AppRun.start(server);
        // The prompt appears after initialisation, so its tag is polled before its message is
        // read.
        assertTrue(AppRun.waitFor(() -> app.dashboard.getSupportFragmentManager()
                .findFragmentByTag(NotSupportedVenueDialogFragment.TAG) != null));
        assertEquals(app.dashboard.getString(R.string.unsupportedVenuePrompt), message());
        AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.dashboard.getString(R.string.welcome_title),
                ((TextView) app.dashboard.findViewById(R.id.text)).getText().toString());

        // Without a venue the directory button only warns of limited use; the positive button
        // dismisses that warning before the next click.
        app.dashboard.findViewById(R.id.directory).performClick();
        assertEquals(app.dashboard.getString(R.string.run_limited_usage), message());
        AppRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // AppRun.click returns the started Intent; Robolectric does not launch it, so
        // VenuesMapActivity is built from it by hand.
        Intent intent = AppRun.click(app.dashboard, R.id.my_location);
        assertEquals(VenuesMapActivity.class.getName(), intent.getComponent().getClassName());
        VenuesMapActivity venues = Robolectric.buildActivity(VenuesMapActivity.class, intent).setup().get();
        AppRun.idle(500);
        SupportMapFragment map = (SupportMapFragment) venues.getSupportFragmentManager()
                .findFragmentByTag(VenuesMapFragment.TAG).getChildFragmentManager().findFragmentById(R.id.map);
        // One marker per venue the server lists.
        assertEquals(3, map.getMap().getMarkers().size());
        // the camera fits the venues instead of showing the whole world
        assertTrue(map.getMap().getCameraPosition().zoom > map.getMap().getMinZoomLevel());
        app.stop();
    }

    /**
     * Reads the message of whichever dialog AppRun reports as showing; callers must make sure one
     * is up, since a null dialog or message view throws here.
     */
    private static String message() {
        return ((TextView) AppRun.showingDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
