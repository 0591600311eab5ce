package com.norratia.android.ui.playback;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratia.android.AuthCenter;
import com.norratia.android.Norratia;
import com.norratia.android.ui.util.TabBuilder;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.Api;
import org.scribe.oauth.OAuthService;

/**
 * WebViewClient that hands a URL matching the redirect prefix to the auth center
 * and then closes the hosting activity.
 */
public class AuthRedirectClient extends WebViewClient {
	/**
	 * Compared with startsWith, so any URL that begins with this prefix counts as the redirect.
	 */
	private String redirectPrefix;
	private OAuthService callback;
	public Activity activity;

	public AuthRedirectClient(String redirectPrefix, OAuthService cb, Activity parentAct) {
		super();
		this.redirectPrefix = redirectPrefix;
		this.callback = cb;
		this.activity = parentAct;
	}

	/**
	 * For a web login: its arguments carry the provider settings the channel built its service
	 * with, and the redirect to their callback ends the login.
	 */
	@SuppressWarnings("unchecked")
	public AuthRedirectClient(Bundle login, Activity parentAct) {
		this(login.getString("callback"), new ServiceBuilder()
				.provider((Class<? extends Api>) login.getSerializable("class"))
				.apiKey(login.getString("apiKey")).apiSecret(login.getString("apiSecret"))
				.scope(login.getString("scope")).callback(login.getString("callback")).build(), parentAct);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// Removes the spinner WebFragment shows while the page loads.
		TabBuilder.hideProgress(view);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true stops the WebView from loading the redirect itself; every other URL, and
		// a null one, loads normally.
		if (url != null && url.startsWith(redirectPrefix)) {
			AuthCenter.handleRedirect(url, callback);
			// The hosting activity closes only after the redirect URL has been handed over.
			activity.finish();
			return true;
		}
		return false;
	}
}
