/*
 * Keeps a typed reference to the chrome client whenever that client is a
 * VideoEnabledWebChromeClient, so callers can ask the view whether a video is full screen.
 */
package com.weltazo.lib.ui.content.details;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebView that knows whether its VideoEnabledWebChromeClient is showing a video full screen.
 */
public class VideoEnabledWebView extends WebView {

    private VideoEnabledWebChromeClient videoClient;

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isVideoFullscreen() {
        return videoClient != null && videoClient.isVideoFullscreen();
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // Any other client, or null, clears the reference, and isVideoFullscreen then returns
        // false.
        videoClient = client instanceof VideoEnabledWebChromeClient ? (VideoEnabledWebChromeClient) client : null;
        super.setWebChromeClient(client);
    }
}
