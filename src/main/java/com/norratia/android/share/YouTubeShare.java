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
import org.scribe.model.OAuthConfig;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;
import org.scribe.utils.OAuthEncoder;

/*
Share channel for YouTube. The server uploads the video with the stored tokens.
 */
public final class YouTubeShare extends ShareChannel {

    private static YouTubeShare instance = null;

    static YouTubeShare instance() {
        if (instance == null) {
            instance = new YouTubeShare();
        }
        return instance;
    }

    private YouTubeShare() {
    }

    @Override
    public final boolean isLoggedIn() {
        return getStoredToken() != null;
    }

    /**
     * Opens the web login with the provider's settings, as FacebookShare does.
     */
    @Override
    public final void login(Context context) {
        OAuthService service = new ServiceBuilder().provider(Provider.class).apiKey(Provider.apiKey).
          apiSecret(Provider.apiSecret).scope(SCOPE).callback("http://norratia.com/").build();
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", service.getAuthorizationUrl((Token) null));
        intent.putExtra("class", Provider.class);
        intent.putExtra("apiKey", Provider.apiKey);
        intent.putExtra("apiSecret", Provider.apiSecret);
        intent.putExtra("scope", SCOPE);
        intent.putExtra("callback", "http://norratia.com/");
        intent.putExtra("oauth", service.getVersion());
        Norratia.getAuthCenter().setLoggingIn(getDisplayName());
        context.startActivity(intent);
    }

    @Override
    public final void logout() {
        Norratia.getSharedPreferences().edit().remove("youtube_token").remove("youtube_refresh_token").
        remove("youtube_expiration").remove("YouTubeUsername").apply();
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
    public static Token getStoredToken() {
        SharedPreferences prefs = Norratia.getSharedPreferences();
        if (!prefs.contains("youtube_token")) {
            return null;
        }
        return new Token(prefs.getString("youtube_token", ""), prefs.getString("youtube_refresh_token", ""));
    }

    @Override
    public final String getDisplayName() {
        return "YouTube";
    }

    @Override
    public final ShareModel.Source getSource() {
        return ShareModel.Source.YOUTUBE;
    }

    private static final String SCOPE = "https://www.googleapis.com/auth/youtube.upload";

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
            return authorizeUrl + "?client_id=" + OAuthEncoder.encode(config.getApiKey())
                    + "&redirect_uri=" + OAuthEncoder.encode(config.getCallback())
                    + "&response_type=code&access_type=offline&scope=" + OAuthEncoder.encode(config.getScope());
        }
    }
}
