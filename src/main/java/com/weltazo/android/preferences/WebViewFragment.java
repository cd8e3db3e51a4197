/*
 * Shows a web page in a WebView set up with a custom user agent, JavaScript, DOM storage and zoom.
 * All link navigation stays inside the view, and a loading panel shows until progress reaches 100.
 * A URL given before the view exists is held in pendingUrl and loaded in onCreateView, so callers
 * may call loadUrl right after committing the fragment. On creation it shows an error dialog when
 * no network is connected or connecting. Cookie syncing starts and stops with the fragment's start
 * and stop.
 */
package com.weltazo.android.preferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.weltazo.android.R;
import com.weltazo.lib.ui.dialog.ErrorDialogFragment;

public class WebViewFragment extends Fragment {

    private static final String TAG = WebViewFragment.class.getSimpleName();

    private WebView webView;

    /**
     * Holds the last URL requested while webView is null; it is cleared once a URL is loaded
     * directly.
     */
    private String pendingUrl;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // A null active network means no connection at all. A network that is still connecting
        // counts as a connection, so it does not trigger the dialog.
        final boolean hasConnection = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        if (!hasConnection) {
            final ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(R.string.wf_error_no_network_connection,
                    R.string.wf_error_connection_message);

            // Showing the dialog does not stop onCreateView from running or loading a pending
            // page.
            dialog.show(getChildFragmentManager(), ErrorDialogFragment.TAG);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.webview, container, false);

        webView = (WebView) view.findViewById(R.id.webview);
        // Draw scroll bars over the content
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setUserAgentString(buildUserAgent());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // The plugin setting is applied only on API levels below 18.
        if (Build.VERSION.SDK_INT < 18) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        }

        webView.setWebViewClient(new WebViewClient() {


            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Load links in this WebView instead of an external browser.
                view.loadUrl(url);
                // Returning true tells the WebView that the app handled the navigation by loading
                // the URL here.
                return true;
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            }

        });


        // A progress panel (with progress bar) that displays while the page is loading.
        final View loadingPanel = view.findViewById(R.id.loadingPanel);

        // Progress bar that displays while the page is loading.
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.loadingProgress);
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(0);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(final WebView view, final int p) {
                // Update the progress bar as the page is loaded
                progressBar.setProgress(p);
                // At 100 the panel hides; any lower value, such as 0 when a new link starts
                // loading, shows it again.
                final int vis = p == 100 ? View.GONE : View.VISIBLE;
                loadingPanel.setVisibility(vis);

            }

        });

        // Loads a URL that arrived before the view existed, for example from
        // SettingsActivity.openPage right after commit.
        if (pendingUrl != null) {
            loadUrl(pendingUrl);
        }

        return view;
    }

    public final void loadUrl(final String url) {
        if (webView == null) {
            pendingUrl = url;
        } else {
            pendingUrl = null;
            webView.loadUrl(url);
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the reference makes later loadUrl calls store the URL in pendingUrl until the
        // view is created again.
        webView = null;

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        // createInstance must run before getInstance is used. Syncing runs only between onStart
        // and onStop.
        CookieSyncManager.createInstance(getActivity());
        CookieSyncManager.getInstance().startSync();

        super.onStart();
    }

    @Override
    public void onStop() {
        CookieSyncManager.getInstance().stopSync();

        super.onStop();
    }

    /**
     * Builds a string of the form Android client (release / api level), then package name/version
     * name (version code). The package part is replaced by test when there is no package manager,
     * and null is returned if the package lookup fails.
     */
    private String buildUserAgent() {
        String userAgentInfo = null;
        try {
            final Activity activity = getActivity();
            final PackageManager manager = activity.getPackageManager();
            final StringBuilder builder = new StringBuilder();
            builder.append("Android client (")
                    .append(Build.VERSION.RELEASE)
                    .append(" / api ").append(Build.VERSION.SDK_INT)
                    .append("), ");

            if (manager != null) {
                final PackageInfo packageInfo = manager.getPackageInfo(activity.getPackageName(), 0);
                builder.append(packageInfo.packageName)
                        .append("/")
                        .append(packageInfo.versionName)
                        .append(" (").append(packageInfo.versionCode).append(")");
            } else {
                builder.append("test");
            }
            userAgentInfo = builder.toString();
        } catch (final PackageManager.NameNotFoundException nnfe) {
        }
        return userAgentInfo;
    }

}
