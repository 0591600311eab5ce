/*
 * After each page finishes loading, hides the progress indicator through TabBuilder and injects a
 * style with a gray background and side padding. Every link the page tries to follow is
 * intercepted, so the web view loads none of them itself.
 */
package com.norratia.android.ui.playback;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import sdk.shared.res.util.ResourceLookup;

import com.norratia.android.ui.util.TabBuilder;

public final class WatchWebViewClient extends WebViewClient {
    @Override
    public void onPageFinished(WebView web, String url) {
        TabBuilder.hideProgress(web);
        // The padding is read from a dimension resource in dp and written into the style as px.
        float padding = ResourceLookup.getDimensionDp(ResourceLookup.getIdentifier("dimen", "norratiaWatchPadding"), web.getContext());
        // Appends a style tag that sets a gray background and horizontal padding from the
        // norratiaWatchPadding dimension. For example, a value of 16.0 produces "padding:0px
        // 16.0px".
        web.loadUrl(
                "javascript:document.getElementsByTagName('html')[0].innerHTML+='"
                        + "<style>"
                        + "body"
                        + "{"
                        + "background-color:#555;"
                        + "padding:"
                        + "0px"
                        + " "
                        + padding
                        + "px"
                        + "}"
                        + "</style>';"
        );
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Returning true stops the web view from loading any URL it is asked to follow.
        return true;
    }
}
