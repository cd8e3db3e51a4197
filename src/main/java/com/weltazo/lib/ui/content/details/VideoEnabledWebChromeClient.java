/*
 * Adds full-screen video to a WebView. The WebView calls onShowCustomView when a page enters full
 * screen and onHideCustomView when it leaves, and this client swaps the two layouts, keeps the
 * custom view and its callback, and reports each switch through the optional
 * ToggledFullscreenCallback. customView being non-null is the only full-screen flag, read by
 * isVideoFullscreen, onBackPressed and VideoEnabledWebView.
 */
package com.weltazo.lib.ui.content.details;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Moves a page's custom (video) view into the video layout while it plays full screen, hiding the
 * non-video layout, and back again.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View nonVideoLayout;
    private final ViewGroup videoLayout;
    private final View loadingView;
    private final VideoEnabledWebView webView;
    private View customView;
    private CustomViewCallback customViewCallback;
    private ToggledFullscreenCallback toggledFullscreen;

    public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView,
                                       VideoEnabledWebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
        this.webView = webView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        toggledFullscreen = callback;
    }

    public boolean isVideoFullscreen() {
        return customView != null;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second show while a custom view is already up is refused at once by telling the
        // WebView it was hidden, so videoLayout holds at most one custom view.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        nonVideoLayout.setVisibility(View.INVISIBLE);
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
        if (toggledFullscreen != null) {
            toggledFullscreen.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        videoLayout.setVisibility(View.INVISIBLE);
        videoLayout.removeView(customView);
        nonVideoLayout.setVisibility(View.VISIBLE);
        // customView is cleared before the WebView is told, so any hide call made during that
        // callback finds nothing to undo.
        customView = null;
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
        if (toggledFullscreen != null) {
            toggledFullscreen.toggledFullscreen(false);
        }
        // Focus returns to the WebView once the video view has been removed.
        webView.requestFocus();
    }

    @Override
    public View getVideoLoadingProgressView() {
        // When loadingView is null, WebChromeClient's default progress view is used.
        return loadingView != null ? loadingView : super.getVideoLoadingProgressView();
    }

    /** Leaves full-screen video; returns whether back was consumed. */
    public boolean onBackPressed() {
        if (customView == null) {
            return false;
        }
        onHideCustomView();
        return true;
    }
}
