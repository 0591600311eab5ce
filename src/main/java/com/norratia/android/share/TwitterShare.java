/*
 * The Twitter share channel, a WebLoginShare. It is created once and reused. Login opens the web
 * login built from the nested Provider's static settings, and the resulting tokens are read back
 * from the "twitter" preference prefix.
 */
package com.norratia.android.share;

import android.content.Context;

import com.norratia.android.server.model.sdk.ShareModel;

import org.scribe.builder.api.DefaultApi20;
import org.scribe.model.OAuthConfig;
import org.scribe.model.Token;

/*
Share channel for Twitter. The server does the sharing.
 */
public final class TwitterShare extends WebLoginShare {

    /**
     * Created on the first call to instance() and returned by every later call.
     */
    private static TwitterShare instance = null;

    static TwitterShare instance() {
        if (instance == null) {
            instance = new TwitterShare();
        }
        return instance;
    }

    private TwitterShare() {
        // The prefix "twitter" keys the token preferences, for example "twitter_token". The
        // display name "Twitter" is the auth-center id and forms the "TwitterUsername" key. The
        // scope string is sent as is.
        super("twitter", "Twitter", ShareModel.Source.TWITTER, "tweet.read tweet.write users.read offline.access");
    }

    @Override
    public final void login(Context context) {
        // The provider's key and secret are read at call time, so they must be set before login or
        // the service is built with null credentials.
        login(context, Provider.class, Provider.apiKey, Provider.apiSecret);
    }

    /**
     * The access token with the refresh token as its secret, or null when none is stored.
     */
    public static Token getStoredToken() {
        // Reads the same "twitter" keys that isLoggedIn checks.
        return storedToken("twitter");
    }

    /**
     * The Twitter provider for the OAuth client. Key, secret and endpoints are settings.
     */
    public static final class Provider extends DefaultApi20 {
        public static String apiKey = null;
        public static String apiSecret = null;
        public static String authorizeUrl = null;
        public static String accessTokenUrl = null;

        @Override
        public String getAccessTokenEndpoint() {
            return accessTokenUrl;
        }

        @Override
        public String getAuthorizationUrl(OAuthConfig config) {
            // Requests the code flow; the scope follows from the service configuration.
            return WebLoginUrl.build(authorizeUrl, config, "&response_type=code");
        }
    }
}
