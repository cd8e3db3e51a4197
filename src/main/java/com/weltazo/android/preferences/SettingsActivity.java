/*
 * Builds the settings screen. Each row is wired to the activity's one click handler, the version
 * line shows the build number and a server suffix, and the scan-period controls are hidden. A
 * click on a row and a click on its checkbox both end in the same settings setter; the row first
 * flips the box itself. Terms and privacy open a WebViewFragment added on the back stack. The
 * units and map-view dialogs call back into the listener methods here, and an error dialog sends
 * the user back through onBackPressed.
 */
package com.weltazo.android.preferences;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.weltazo.android.R;
import com.weltazo.android.WeltazoActivity;
import com.weltazo.android.dialogs.MapViewDialogFragment;
import com.weltazo.android.dialogs.UnitsDialogFragment;
import com.weltazo.lib.ui.dialog.ErrorDialogFragment;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.sdk.Weltazo;

import java.util.Calendar;

/**
 * Settings screen. Each control reads its initial state from Weltazo.getSettings() and writes
 * changes straight back to it.
 */
public class SettingsActivity extends WeltazoActivity implements View.OnClickListener,
        MapViewDialogFragment.MapViewListener, UnitsDialogFragment.UnitsListener,
        ErrorDialogFragment.ErrorDialogListener {

    private CheckBox excludePortalsBox;
    private TextView scanPeriodText;
    private SeekBar scanPeriodBar;
    private CheckBox loggingBox;

    @Override
    protected final void onCreateContent(final Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        setContentView(R.layout.fragment_settings);

        findViewById(R.id.info_terms).setOnClickListener(this);
        findViewById(R.id.info_privacy).setOnClickListener(this);
        findViewById(R.id.settings_accebility).setOnClickListener(this);
        findViewById(R.id.settings_units).setOnClickListener(this);
        findViewById(R.id.settings_map_view).setOnClickListener(this);
        findViewById(R.id.check_box).setOnClickListener(this);
        findViewById(R.id.check_box_logging).setOnClickListener(this);

        // The logging row is hidden and gets no click listener unless logging is enabled in
        // settings.
        if (!Weltazo.getSettings().isLoggingEnabled()) {
            findViewById(R.id.settings_logging).setVisibility(View.GONE);
        } else {
            findViewById(R.id.settings_logging).setOnClickListener(this);

        }
        final boolean excluded = Weltazo.getSettings().hasExcludedPortals();

        excludePortalsBox = (CheckBox) findViewById(R.id.check_box);
        excludePortalsBox.setChecked(excluded);

        final boolean userlogging = Weltazo.getSettings().isUserLoggingEnabled();

        loggingBox = (CheckBox) findViewById(R.id.check_box_logging);
        loggingBox.setChecked(userlogging);

        final TextView versionInfo = (TextView) findViewById(R.id.version_info);
        String buildNumber = null;

        try {
            final ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            final Context context = getApplicationContext();

            String serverPostfix;
            // Non-production server configs add a suffix: version 2.1 with build 45 on STAGING
            // shows 2.1.45-Staging. Any other config adds nothing.
            switch (ServiceProvider.getOptions().getServerConfig()) {
                case STAGING:
                    serverPostfix = "-Staging";
                    break;
                case DEV:
                    serverPostfix = "-Development";
                    break;
                case SANDBOX:
                    serverPostfix = "-Sandbox";
                    break;
                default:
                    serverPostfix = "";
            }

            final String versionName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
            buildNumber = versionName + "." + app.metaData.get("com.weltazo.android.BUILD_NUMBER") + serverPostfix;
        } catch (final PackageManager.NameNotFoundException e) {
            // If the package lookup fails, buildNumber stays null, and the version line is
            // formatted with that null.
            e.printStackTrace();
        }

        versionInfo.setText(getString(R.string.version, buildNumber));
        ((TextView) findViewById(R.id.copyright_info)).setText(getString(R.string.copyright_info, Calendar.getInstance().get(
                Calendar.YEAR)));

        scanPeriodBar = (SeekBar) findViewById(R.id.scan_period);
        scanPeriodText = (TextView) findViewById(R.id.scan_period_value);
        // The scan-period bar and label are looked up but hidden here together with their layout.
        findViewById(R.id.scan_layout).setVisibility(View.GONE);
        scanPeriodBar.setVisibility(View.GONE);
        scanPeriodText.setVisibility(View.GONE);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.info_terms:
                // The page address is the current server config's main address followed by eula;
                // privacy below works the same way.
                openPage(ServiceProvider.getOptions().getServerConfig().getMain() + "eula");
                FlurryAgent.logEvent("Eula selected");
                break;

            case R.id.info_privacy:
                openPage(ServiceProvider.getOptions().getServerConfig().getMain() + "privacy");
                FlurryAgent.logEvent("Privacy Policy selected");
                break;

            case R.id.settings_units:
                new UnitsDialogFragment().show(getSupportFragmentManager(), UnitsDialogFragment.TAG);
                break;

            case R.id.settings_accebility:
                // A click on the checkbox itself has already toggled it, so the check_box case
                // only reads and stores it. A row click must flip the box by hand first.
                excludePortalsBox.setChecked(!excludePortalsBox.isChecked());
                // falls through to store the new state

            case R.id.check_box:
                final boolean isChecked = excludePortalsBox.isChecked();
                Weltazo.getSettings().setExcludedPortals(isChecked);
                break;

            case R.id.settings_map_view:
                new MapViewDialogFragment().show(getSupportFragmentManager(), MapViewDialogFragment.TAG);
                break;

            case R.id.settings_logging:
                // A row click toggles the checkbox and saves in one step. A click on the checkbox
                // lands in the next case, where the box has already toggled, so that case only
                // saves.
                final boolean checked = !loggingBox.isChecked();
                loggingBox.setChecked(checked);
                Weltazo.getSettings().setUserLoggingEnabled(getBaseContext(), checked);
                break;

            case R.id.check_box_logging:
                final boolean check = loggingBox.isChecked();
                Weltazo.getSettings().setUserLoggingEnabled(getBaseContext(), check);
                break;
        }
    }

    private void openPage(final String url) {
        // The fragment is committed before its WebView exists, because commit runs later. loadUrl
        // therefore stores the URL, and the fragment loads it in onCreateView.
        final WebViewFragment webFragment = new WebViewFragment();

        getSupportFragmentManager().beginTransaction()
                .add(R.id.webview_fragment, webFragment)
                .addToBackStack(null)
                .commit();

        webFragment.loadUrl(url);
    }

    /**
     * This method and the dialog callbacks below pass straight through to the shared settings, so
     * the dialogs read and store their values there.
     */
    @Override
    public final boolean isMetric() {
        return Weltazo.getSettings().isMetricUnits();
    }

    @Override
    public final void onUnitsSelected(boolean isMetric) {
        Weltazo.getSettings().setMetricUnits(isMetric);
    }

    @Override
    public final int getMapView() {
        return Weltazo.getSettings().getMapView();
    }

    @Override
    public final void onMapViewSelected(int mapView) {
        Weltazo.getSettings().setMapView(mapView);
    }

    @Override
    public void onError(final ErrorDialogFragment errorDialog) {
        // Going back pops the most recent back-stack entry, such as an open web page, or finishes
        // the activity when the stack is empty.
        onBackPressed();
    }
}
