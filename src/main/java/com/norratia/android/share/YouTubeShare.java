/*
 * The YouTube share channel, a WebLoginShare. It is created once and reused. Login opens the web
 * login with the YouTube upload scope built from the nested Provider's static settings. The tokens
 * live under the "youtube" preference prefix, where the server-side upload can use them.
 */
package com.norratia.android.share;

import android.content.Context;

import com.norratia.android.server.model.sdk.ShareModel;

import org.scribe.builder.api.DefaultApi20;
import org.scribe.model.OAuthConfig;
import org.scribe.model.Token;

/*
Share channel for YouTube. The server uploads the video with the stored tokens.
 */
public final class YouTubeShare extends WebLoginShare {

    /**
     * Created on the first call to instance() and returned by every later call.
     */
    private static YouTubeShare instance = null;

    static YouTubeShare instance() {
        if (instance == null) {
            instance = new YouTubeShare();
        }
        return instance;
    }

    private YouTubeShare() {
        // The prefix "youtube" keys the token preferences. "YouTube" is the auth-center id and
        // forms "YouTubeUsername". The single scope is the upload permission.
        super("youtube", "YouTube", ShareModel.Source.YOUTUBE, "https://www.googleapis.com/auth/youtube.upload");
    }

    @Override
    public final void login(Context context) {
        // The provider's key and secret are read at call time, so they must be set before login.
        login(context, Provider.class, Provider.apiKey, Provider.apiSecret);
    }

    /**
     * The access token with the refresh token as its secret, or null when none is stored.
     */
    public static Token getStoredToken() {
        // Reads the same "youtube" keys that isLoggedIn checks.
        return storedToken("youtube");
    }

    /**
     * The YouTube provider for the OAuth client. Key, secret and endpoints are settings.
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
            // Adds access_type=offline after the code request, so the login asks the provider for
            // long-lived access alongside the code.
            return WebLoginUrl.build(authorizeUrl, config, "&response_type=code&access_type=offline");
        }
    }
}
