/*
 * Gives the app's screens a shared lifecycle. onCreate builds the subclass's views through
 * onCreateContent, and onPostCreate shows the EULA. Acceptance adds an InitializationFragment
 * under INIT_TAG unless the SDK is already fully initialized. When that fragment reports success
 * it is removed and onInitialized runs. Between onResume and onPause, a receiver turns three
 * locator broadcasts into at most one dialog of each kind, and the answers from those dialogs come
 * back through the listener methods here. Declining, SDK release and finishApplication all end by
 * disabling the location provider and finishing every activity of the affinity.
 */
package com.weltazo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.weltazo.android.dialogs.FallbackDialogFragment;
import com.weltazo.android.dialogs.NoBleDialogFragment;
import com.weltazo.android.dialogs.NoLocatorDataDialogFragment;
import com.weltazo.android.locate.LocationProvider;
import com.weltazo.android.locate.WifiLocator;
import com.weltazo.lib.InitializationController;
import com.weltazo.lib.ui.WeltazoInitializationFragment;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.sdk.Weltazo;

/**
 * Base of the app's activities: shows the EULA, then runs initialization through
 * WeltazoInitializationFragment with AppInitializer, and shows the locator dialogs while resumed.
 */
public class WeltazoActivity extends AppCompatActivity implements EulaManager.EulaListener,
        WeltazoInitializationFragment.OnWeltazoInitializationListener, NoBleDialogFragment.NoBleListener,
        NoLocatorDataDialogFragment.NoLocatorDataListener, FallbackDialogFragment.FallbackListener {

    /**
     * Tag of the initialization fragment, used both to avoid adding it twice and to find it again
     * for removal.
     */
    private static final String INIT_TAG = "fragment:init";
    /**
     * Tag of the server-locator fallback dialog, checked before showing so only one is up at a
     * time.
     */
    private static final String FALLBACK_TAG = "dialog:fallback";

    /**
     * Each branch looks up its dialog's tag first, so a repeated broadcast does not stack a second
     * copy of a dialog that is already showing.
     */
    private final BroadcastReceiver locatorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final FragmentManager fm = getSupportFragmentManager();
            final String action = intent.getAction();
            if ("com.weltazo.android.NO_BLE_SEEN".equals(action)) {
                if (fm.findFragmentByTag(NoBleDialogFragment.TAG) == null)
                    new NoBleDialogFragment().show(fm, NoBleDialogFragment.TAG);
            } else if ("com.weltazo.android.NO_LOCATOR_DATA_CACHE".equals(action)) {
                if (fm.findFragmentByTag(NoLocatorDataDialogFragment.TAG) == null)
                    new NoLocatorDataDialogFragment().show(fm, NoLocatorDataDialogFragment.TAG);
            } else if (fm.findFragmentByTag(FALLBACK_TAG) == null) {
                // Reached for every action other than the first two; with the filter registered in
                // onResume, that is the server-locator fallback broadcast.
                FallbackDialogFragment.newInstance().show(fm, FALLBACK_TAG);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, so subclasses build their views here instead of
        // overriding onCreate, and before the action bar check below.
        onCreateContent(savedInstanceState);
        // Up navigation is offered only when another activity sits below this one in the task;
        // onOptionsItemSelected sends it to the dashboard.
        if (getSupportActionBar() != null && !isTaskRoot()) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    protected void onCreateContent(Bundle savedInstanceState) {
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After onStart, so the EULA stays above dialogs the content has shown; init waits for it.
        if (new EulaManager(this).showEulaDialog(this, this)) onAccepted();
    }

    @Override
    public void onAccepted() {
        // Called directly when showEulaDialog returns true, and also as the EulaListener callback.
        // The tag check stops a recreated activity, whose restored fragment still carries
        // INIT_TAG, from adding a second initializer. commitAllowingStateLoss lets this run after
        // state is saved, but the add is then lost if the activity is recreated.
        final FragmentManager fm = getSupportFragmentManager();
        if (!InitializationController.isFullyInitialized() && fm.findFragmentByTag(INIT_TAG) == null)
            fm.beginTransaction().add(android.R.id.content, new InitializationFragment(), INIT_TAG).commitAllowingStateLoss();
    }

    /**
     * EULA declined, or no BLE device seen and the user does not want to go on.
     */
    @Override
    public void onDeclined() {
        finishApplication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so dialogs are only shown while this
        // activity is in front. The pair must stay balanced, because unregistering a receiver that
        // is not registered throws.
        final IntentFilter filter = new IntentFilter("com.weltazo.android.NO_BLE_SEEN");
        filter.addAction("com.weltazo.android.NO_LOCATOR_DATA_CACHE");
        filter.addAction("com.weltazo.SERVER_LOCATOR_FALLBACK");
        registerReceiver(locatorReceiver, filter);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(locatorReceiver);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow enabled in onCreate; it opens the dashboard through
        // Navigator and consumes the item.
        if (item.getItemId() == android.R.id.home) {
            Navigator.openDashboard(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hook for subclasses, called after initialization finishes and the init fragment has been
     * removed; it is empty here.
     */
    public void onInitialized() {
    }

    @Override
    public void onWeltazoInitialized() {
        // The lookup may find nothing if the fragment was never added or is already gone;
        // onInitialized runs in either case.
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(INIT_TAG);
        if (fragment != null) getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        onInitialized();
    }

    @Override
    public void onWeltazoReleased() {
        finishApplication();
    }

    /**
     * Stops locating and closes every activity of the app.
     */
    public void finishApplication() {
        // The provider is only looked up while the SDK is initialized; otherwise finishAffinity
        // alone closes the activities.
        if (Weltazo.isInitialized()) {
            final LocationProvider locationProvider = ServiceProvider.getLocationProvider();
            if (locationProvider != null) locationProvider.setEnabled(false);
        }
        // finishAffinity finishes this activity and every activity below it in the task that has
        // the same affinity.
        finishAffinity();
    }

    @Override
    public void onRetry() {
        // Only a WifiLocator can reload, so for any other provider type, or for null, a retry does
        // nothing.
        final LocationProvider locationProvider = ServiceProvider.getLocationProvider();
        if (locationProvider instanceof WifiLocator) ((WifiLocator) locationProvider).reload();
    }

    /**
     * The server locator keeps running and asks again after its next failures.
     */
    @Override
    public void onServerLocatorRetry() {
    }

    /**
     * Goes on without the venue's locator: the user places himself by double tap.
     */
    @Override
    public void onProceed() {
        ServiceProvider.initializeLocationProvider(this, null, null);
    }

    /**
     * Runs the app's AppInitializer.
     */
    public static class InitializationFragment extends WeltazoInitializationFragment {
        @Override
        public InitializationController createInitializeController() {
            // Builds the controller from the fragment's current activity, so it must be called
            // while the fragment is attached, because getActivity is null otherwise.
            return new AppInitializer(getActivity());
        }
    }
}
