/*
 * Displays one WFSubContent in a WebView, either by loading its description URL or by rendering
 * its inline HTML description. onCreate must read the content argument before onViewCreated runs,
 * because onViewCreated sets the optional title, configures the WebView and its chrome client, and
 * then loads the content. The chrome client's fullscreen callback changes window flags,
 * orientation and title visibility, then notifies the listener. The other lifecycle methods pause
 * and resume the WebView, start and stop cookie syncing, and destroy the WebView. Back presses go
 * first to the chrome client and then to the page history.
 */
package com.weltazo.lib.ui.content.details;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.weltazo.lib.AppResources;
import com.weltazo.lib.ui.WeltazoFragment;
import com.weltazo.lib.ui.dialog.ErrorDialogFragment;
import com.weltazo.wflibrary.content.WFSubContent;

import java.lang.reflect.InvocationTargetException;

public class ContentWebviewFragment extends WeltazoFragment<ContentWebviewFragment.ContentWebviewListener> {

    private static final String TAG = ContentWebviewFragment.class.getSimpleName();

    /**
     * The bundle must hold a Serializable WFSubContent under this key, or onCreate throws.
     */
    public static final String ARG_CONTENT = "arg:content";
    /**
     * When this key is absent from the arguments, the title is shown (the default is true).
     */
    public static final String ARG_SHOW_TITLE = "arg:show_title";

    /**
     * Used as the history URL when inline HTML is loaded, so that the history entry for that page
     * reads about:blank.
     */
    private static final String BLANK_PAGE = "about:blank";
    /**
     * Progress values below 80 keep the bar visible and values of 80 or more hide it; for example,
     * 79 shows the bar and 80 hides it.
     */
    private static final int PROGRESS_COMPLETION_THRESHOLD = 80;

    private WFSubContent content;
    private ProgressBar progress;
    private VideoEnabledWebChromeClient client;
    private VideoEnabledWebView webView;
    /**
     * Null when the inflated layout has no title view, so every use checks it first.
     */
    @Nullable private TextView title;
    /**
     * Stays false when there is no title view; the fullscreen callback reads it to decide whether
     * to hide or restore the title.
     */
    private boolean showTitle;

    /**
     * Works only after onViewCreated, because webView is assigned there.
     */
    public boolean isVideoFullscreen() {
        return webView.isVideoFullscreen();
    }

    /**
     * Both methods are called from the fullscreen callback: one when video enters fullscreen and
     * one when it leaves.
     */
    public interface ContentWebviewListener {

        void onFullscreenVideo();

        void onFullscreenVideoCompletion();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        content = (WFSubContent)getArguments().getSerializable(ARG_CONTENT);
        // Fails at creation time so that onViewCreated and loadData can use content without
        // checking it.
        if (content == null) {
            throw new Fragment.InstantiationException("You must specify a WFSubContent for this webview to load", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(AppResources.LayoutIds.wf_fragment_webview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        title = (TextView)view.findViewById(AppResources.ResourceIds.wf_webview_title);
        if (title != null) {
            showTitle = getArguments().getBoolean(ARG_SHOW_TITLE, true);

            if (showTitle) {
                title.setText(content.getTitle());
            }
            else {
                title.setVisibility(View.GONE);
            }

        }

        // setupWebview must run before loadData, because loadData changes webView's settings and
        // loads into it.
        setupWebview(view);

        loadData(content);
    }

    @Override
    public Class<ContentWebviewListener> getListenerClass() {
        return ContentWebviewListener.class;
    }

    @Override
    public void onStart() {
        super.onStart();

        // createInstance must come before getInstance; the sync started here is stopped again in
        // onStop.
        CookieSyncManager.createInstance(getActivity());
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show connection error dialog
        if (!NetworkUtils.hasNetworkConnection(getActivity())) {
            // A new dialog is created only when the fragment manager has none under
            // ErrorDialogFragment.TAG.
            ErrorDialogFragment dialog = (ErrorDialogFragment)getFragmentManager().findFragmentByTag(ErrorDialogFragment.TAG);
            if (dialog == null) {
                dialog = ErrorDialogFragment.newInstance(AppResources.ResourceStrings.wf_error_no_network_connection,
                        AppResources.ResourceStrings.wf_error_connection_message);
                dialog.show(getFragmentManager(), ErrorDialogFragment.TAG);
            }
        }

        // Below API 11 WebView has no onResume, so timers are resumed instead; resumeTimers and
        // pauseTimers affect every WebView in the process, not only this one.
        if (Build.VERSION.SDK_INT < 11) {
            webView.resumeTimers();
        }
        else {
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (Build.VERSION.SDK_INT < 11) {
            webView.pauseTimers();
        }
        else {
            webView.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed only when the fragment itself is destroyed, not when its view
        // is.
        webView.destroy();
    }

    @Override
    public boolean onBackPressed() {
        // The chrome client gets the first chance to handle Back; otherwise the WebView goes back
        // if it has history, and returning false leaves Back to the caller.
        boolean handled = client.onBackPressed();
        if (!handled && webView.canGoBack()) {
            webView.goBack();
            handled = true;
        }
        return handled;
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void setupWebview(View view) {
        // Init webview and client
        progress = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge);
        // The bar is built in code rather than inflated, and is handed to the chrome client below.
        progress.setIndeterminate(true);

        View nonVideoLayout = view.findViewById(AppResources.ResourceIds.wf_webview_content);
        ViewGroup videoLayout = (ViewGroup)view.findViewById(AppResources.ResourceIds.wf_webview_target);
        webView = (VideoEnabledWebView)view.findViewById(AppResources.ResourceIds.wf_webview);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // Settings
        webView.getSettings().setJavaScriptEnabled(true);
        // JavaScript and DOM storage are on for page content, and local file access is off.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setDomStorageEnabled(true);
        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden: through
        // setDisplayZoomControls on API 11 and above, and through reflection on older versions.
        webView.getSettings().setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
        }
        else {
            ZoomButtonsController controller = null;
            try {
                // The method is looked up on the runtime class; if it is missing or fails,
                // controller stays null and the buttons remain visible.
                controller = (ZoomButtonsController)webView.getClass().getMethod("getZoomButtonsController").invoke(webView, (Object[])null);
            }
            catch (IllegalAccessException | IllegalArgumentException | NoSuchMethodException | InvocationTargetException e) {
                // controller stays null
            }
            if (controller != null && controller.getZoomControls() != null) {
                controller.getContainer().setVisibility(View.GONE);
            }
        }
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        // The plugin state is set only below API 18.
        if (Build.VERSION.SDK_INT < 18) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        }

        // The empty onProgressChanged means this client takes no action on page progress updates.
        client = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, progress, webView) {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }

        };

        client.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {

            @Override
            @SuppressLint("NewApi")
            public void toggledFullscreen(boolean fullScreen)
            {
                Activity window = getActivity();
                if (fullScreen)
                {
                    WindowManager.LayoutParams attrs = window.getWindow().getAttributes();
                    // Entering fullscreen ORs in the fullscreen and keep-screen-on flags, dims the
                    // system bars on API 14 and above, lets the sensor pick the orientation, and
                    // hides a shown title.
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    window.getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= 14) {
                        //noinspection all
                        window.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                    window.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    if (showTitle && title != null) {
                        title.setVisibility(View.GONE);
                    }

                    if (getListener() != null) {
                        getListener().onFullscreenVideo();
                    }

                }
                else
                {
                    WindowManager.LayoutParams attrs = window.getWindow().getAttributes();
                    // Leaving fullscreen clears both flags with AND-NOT, restores the system UI,
                    // forces portrait and shows the title again.
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    window.getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= 14) {
                        //noinspection all
                        window.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                    window.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    if (showTitle && title != null) {
                        title.setVisibility(View.VISIBLE);
                    }

                    if (getListener() != null) {
                        getListener().onFullscreenVideoCompletion();
                    }
                }

            }
        });
        webView.setWebChromeClient(client);
    }

    /**
     * Calls made before the view exists are silently ignored.
     */
    public void loadUrl(String url) {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    private void setProgressBar(int progressValue) {
        progress.setProgress(progressValue);
        if (progressValue < PROGRESS_COMPLETION_THRESHOLD) {
            progress.setVisibility(View.VISIBLE);
        }
        else {
            progress.setVisibility(View.GONE);
        }
    }

    private void loadData(WFSubContent content) {

        // A null or empty URL renders the description as UTF-8 HTML with no base URL; otherwise
        // the URL is loaded.
        String url = content.getDescriptionUrl();
        if (TextUtils.isEmpty(url)) {
            webView.loadDataWithBaseURL(null, content.getDescription(), "text/html", "utf-8", BLANK_PAGE);
        }
        else {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                url = url + (url.contains("?") ? "&" : "?") + "media_as_links=true";
            }
            // The custom user agent is set only for URL loads, not for inline HTML.
            webView.getSettings().setUserAgentString(buildUserAgent());
            webView.loadUrl(url);
        }
    }

    /**
     * Builds a string such as "Android client (4.4 / api 19), pkg/1.2 (12)", with "test" in place
     * of the package part when there is no PackageManager; returns null if the package lookup
     * throws NameNotFoundException.
     */
    public String buildUserAgent() {

        String agent = null;
        try {
            final Activity activity = getActivity();
            final PackageManager   pm       = activity.getPackageManager();

            StringBuilder sb = new StringBuilder();
            sb.append("Android client (");
            sb.append(Build.VERSION.RELEASE);
            sb.append(" / api ");
            sb.append(Build.VERSION.SDK_INT);
            sb.append("), ");
            if (pm != null) {
                PackageInfo info = pm.getPackageInfo(activity.getPackageName(), 0);
                sb.append(info.packageName);
                sb.append("/");
                sb.append(info.versionName);
                sb.append(" (");
                sb.append(info.versionCode);
                sb.append(")");
            }
            else {
                sb.append("test");
            }
            agent = sb.toString();
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing on exception
        }
        return agent;
    }
}
