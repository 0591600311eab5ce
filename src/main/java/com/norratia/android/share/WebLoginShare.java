/*
 * Shared behaviour of channels that sign in through a web page and let the server use the stored
 * tokens. Login builds an OAuth service from a provider class and its settings, records the login
 * as in progress with the auth center, and opens WebActivity with the login address and everything
 * used to build the service. Login state is simply whether "<prefix>_token" exists. Logout deletes
 * the token keys and the username, then reports the change.
 */
package com.norratia.android.share;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import sdk.core.common.app.BaseFragment;
import com.norratia.android.Norratia;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.ui.WebActivity;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi20;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

/*
A channel the server shares to with the tokens of a web login. The tokens are stored under the
channel's preference prefix, e.g. "twitter_token" and "twitter_refresh_token".
*/
abstract class WebLoginShare extends ShareChannel {

    /**
     * Lower-case preference prefix, kept apart from the display name. Token keys use the prefix,
     * while the username key uses the display name.
     */
    private final String prefix;
    private final String displayName;
    private final ShareModel.Source source;
    private final String scope;

    WebLoginShare(String prefix, String displayName, ShareModel.Source source, String scope) {
        this.prefix = prefix;
        this.displayName = displayName;
        this.source = source;
        this.scope = scope;
    }

    @Override
    public final boolean isLoggedIn() {
        // Any stored token counts as logged in; an expired one is not checked here.
        return storedToken(prefix) != null;
    }

    /**
     * Opens the web login with the provider's settings, as FacebookShare does.
     */
    final void login(Context context, Class<? extends DefaultApi20> provider, String apiKey, String apiSecret) {
        // The same scope and callback are put into the intent below, so the service built here and
        // the intent extras describe one login.
        OAuthService service = new ServiceBuilder().provider(provider).apiKey(apiKey).
          apiSecret(apiSecret).scope(scope).callback("http://norratia.com/").build();
        Intent intent = new Intent(context, WebActivity.class);
        // The extras hand WebActivity the login address together with the provider class, key,
        // secret, scope, callback and OAuth version used to build this service.
        intent.putExtra("url", service.getAuthorizationUrl(null));
        intent.putExtra("class", provider);
        intent.putExtra("apiKey", apiKey);
        intent.putExtra("apiSecret", apiSecret);
        intent.putExtra("scope", scope);
        intent.putExtra("callback", "http://norratia.com/");
        intent.putExtra("oauth", service.getVersion());
        // The in-progress state is reported under the display name before the activity starts.
        Norratia.getAuthCenter().setLoggingIn(getDisplayName());
        context.startActivity(intent);
    }

    @Override
    public final void logout() {
        // All four keys go in one edit; apply() commits asynchronously. The username key is the
        // display name plus "Username", for example "YouTubeUsername".
        Norratia.getSharedPreferences().edit().remove(prefix + "_token").remove(prefix + "_refresh_token").
        remove(prefix + "_expiration").remove(displayName + "Username").apply();
        // The auth center hears of the logout only after the edit has been queued.
        Norratia.getAuthCenter().setLoggedIn(getDisplayName(), false);
    }

    /**
     * Sharing does nothing in this channel.
     */
    @Override
    public final void share(BaseFragment fragment, String videoId, final ShareModel share) { }

    /**
     * The access token with the refresh token as its secret, or null when none is stored.
     */
    static Token storedToken(String prefix) {
        SharedPreferences prefs = Norratia.getSharedPreferences();
        if (!prefs.contains(prefix + "_token")) {
            return null;
        }
        // The refresh token becomes the Token's secret; when only "<prefix>_token" exists, the
        // secret is the empty string.
        return new Token(prefs.getString(prefix + "_token", ""), prefs.getString(prefix + "_refresh_token", ""));
    }

    @Override
    public final String getDisplayName() {
        return displayName;
    }

    @Override
    public final ShareModel.Source getSource() {
        return source;
    }
}
