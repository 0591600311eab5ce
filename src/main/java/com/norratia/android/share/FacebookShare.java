/*
 * Keeps a Facebook OAuth token and its expiration in the SDK's shared preferences. When they are
 * missing or close to expiry, login() opens WebActivity with the Scribe service settings and marks
 * the channel as logging in with the auth center. Nothing in this class writes the token; it only
 * reads it. getStoredToken() applies the same 20-minute margin and isLoggedIn() depends on it.
 * logout() deletes the stored keys and reports the channel as logged out.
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
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

import java.util.Calendar;
import java.util.TimeZone;

/*
Share channel for Facebook.
 */
public final class FacebookShare extends ShareChannel {

    private static FacebookShare instance = null;

    static FacebookShare instance() {
        if (instance == null) {
            instance = new FacebookShare();
        }
        return instance;
    }

    private FacebookShare() {
    }

    @Override
    public final void login(Context applicationContext) {
        SharedPreferences prefs;
        String token = (prefs = Norratia.getSharedPreferences()).getString("facebook_token", null);
        if (token != null) {
            String stringExpiration = prefs.getString("facebook_expiration", null);
            if (stringExpiration != null) {
                try {
                    // The expiration is in seconds since the epoch and must lie more than 20
                    // minutes ahead. Example: at 1,000,000 s the cutoff is 1,001,200, so 1,001,300
                    // returns early and 1,001,100 falls through to a new login.
                    long expirationTime = Long.parseLong(stringExpiration);
                    Calendar calender = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    final long nowPlus20Minutes = calender.getTimeInMillis()/1000L + 60*20L;
                    if (expirationTime > nowPlus20Minutes) {
                        return;
                    }
                } catch (Exception e) {
                    // An unparseable expiration is handled like an expired one and leads to the
                    // browser login below.
                    System.out.println("Could not parse expiration: "+ stringExpiration);
                }
            }
        }

        OAuthService service = new ServiceBuilder().provider(FacebookProvider.class).apiKey(FacebookProvider.apiKey).
          apiSecret(FacebookProvider.apiSecret).scope("publish_actions").callback("http://norratia.com/").build();
        Intent intent = new Intent(applicationContext, WebActivity.class);
        intent.putExtra("url", service.getAuthorizationUrl(null));
        intent.putExtra("class", FacebookProvider.class);
        intent.putExtra("apiKey", FacebookProvider.apiKey);
        intent.putExtra("apiSecret", FacebookProvider.apiSecret);
        intent.putExtra("scope", "publish_actions");
        intent.putExtra("callback", "http://norratia.com/");
        intent.putExtra("oauth", service.getVersion());
        Norratia.getAuthCenter().setLoggingIn(getDisplayName());
        applicationContext.startActivity(intent);
    }

    @Override
    public final boolean isLoggedIn() {
        return getStoredToken() != null;
    }

    @Override
    public final void logout() {
        SharedPreferences prefs = Norratia.getSharedPreferences();
        // The token, expiration and username are removed in one edit, and apply() writes the
        // change asynchronously.
        prefs.edit().remove("facebook_token").remove("facebook_expiration").
        remove("FacebookUsername").apply();
        Norratia.getAuthCenter().setLoggedIn(getDisplayName(), false);
    }

    @Override
    public final void share(BaseFragment fragment, String videoId, final ShareModel share) { }

    public static Token getStoredToken() {
        SharedPreferences prefs;
        // Returns a token only when the expiration is present, parses, and lies more than 20
        // minutes ahead; otherwise it returns null. The secret is always empty, and if only the
        // expiration is stored, the token value is the empty string.
        String stringExpiration = (prefs = Norratia.getSharedPreferences()).getString("facebook_expiration", null);
        boolean tokenExpired = true;
        if (stringExpiration != null) {
            try {
                long expirationTime = Long.parseLong(stringExpiration);
                Calendar calender = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                final long nowPlus20Minutes = calender.getTimeInMillis()/1000L + 60*20L;
                // If the token hasn't expired and we haven't expired client-side...
                if (expirationTime > nowPlus20Minutes) {
                    tokenExpired = false;
                }
            } catch (Exception e) {
                System.out.println("Could not parse expiration: "+ stringExpiration);
            }
        }
        if (tokenExpired) {
            return null;
        }
        return new Token(prefs.getString("facebook_token", ""), "");
    }

    @Override
    public final String getDisplayName() {
        return "Facebook";
    }

    @Override
    public final ShareModel.Source getSource() {
        return ShareModel.Source.FACEBOOK;
    }
}
