package com.norratia.android.ui.playback;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratia.android.AuthCenter;
import com.norratia.android.Norratia;
import com.norratia.core.auth.oauth.AuthCallback;

/**
 * WebViewClient that hands a URL matching the redirect prefix to the auth center
 * and then closes the hosting activity.
 */
public class AuthRedirectClient extends WebViewClient {
	/**
	 * Compared with startsWith, so any URL that begins with this prefix counts as the redirect.
	 */
	private String redirectPrefix;
	private AuthCallback callback;
	public Activity activity;

	public AuthRedirectClient(String redirectPrefix, AuthCallback cb, Activity parentAct) {
		super();
		this.redirectPrefix = redirectPrefix;
		this.callback = cb;
		this.activity = parentAct;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true stops the WebView from loading the redirect itself; every other URL, and
		// a null one, loads normally.
		if (url != null && url.startsWith(redirectPrefix)) {
			Norratia.getAuthCenter();
			AuthCenter.handleRedirect(url, callback);
			// The hosting activity closes only after the redirect URL has been handed over.
			activity.finish();
			return true;
		}
		return false;
	}
}
