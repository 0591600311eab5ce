/*
 * Watches web view navigation for a URL starting with the redirect prefix. A matching URL is
 * handed to Norratia's auth center together with the stored OAuth service and token. The activity
 * then finishes, and the web view does not load that URL. Every other URL, including null, loads
 * normally.
 */
package com.norratia.android.ui.playback;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratia.android.Norratia;

import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

public class AuthRedirectWebViewClient extends WebViewClient {
    private String redirectPrefix;
    private Token authHandler;
    private OAuthService authListener;
    public Activity activity;

    public AuthRedirectWebViewClient(String redirectPrefix, OAuthService authListener, Token authHandler, Activity a) {
        this.redirectPrefix = redirectPrefix;
        this.authListener = authListener;
        this.authHandler = authHandler;
        this.activity = a;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null && url.startsWith(redirectPrefix)) {
            Norratia.getAuthCenter().handleRedirect(url, authListener, authHandler);
            activity.finish();
            return true;
        }
        return false;
    }
}
