/*
 * Manages NicoNico OAuth login state in the SDK's shared preferences. With a stored refresh token,
 * login() runs ConfigLoginTask when the stored expiration is missing, unparseable or within 20
 * minutes. Without one, it opens WebActivity for a browser login and marks the channel as logging
 * in. Any exception during login is logged and ends in logout(), which deletes every stored
 * NicoNico key and reports the channel as logged out. isLoggedIn() and getStoredToken() only check
 * that an access token is stored; they ignore its expiration.
 */
package com.norratia.android.share;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import sdk.core.common.app.BaseFragment;
import com.norratia.android.ConfigLoginTask;
import com.norratia.android.Norratia;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.ui.WebActivity;

import org.scribe.builder.ServiceBuilder;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

import java.util.Calendar;
import java.util.TimeZone;

/*
Share channel for NicoNico.
 */
public final class NicoNicoShare extends ShareChannel {

    private static NicoNicoShare instance = null;

    static NicoNicoShare instance() {
        if (instance == null) {
            instance = new NicoNicoShare();
        }
        return instance;
    }

    private NicoNicoShare() {}

    @Override
    public final boolean isLoggedIn() {
        return getStoredToken() != null;
    }

    @Override
    public final void login(Context context) {
        try {
            OAuthService service = new ServiceBuilder().provider(NicoNicoProvider.class).apiKey(NicoNicoProvider.apiKey).
                    apiSecret(NicoNicoProvider.apiSecret).scope("user.videos.add user").callback("https://localhost").build();
            SharedPreferences prefs = Norratia.getSharedPreferences();
            String refreshToken = prefs.getString("niconico_refresh_token", null);
            // The refresh token decides the path: when present, renew only if needed; when absent,
            // do a full browser login.
            if (refreshToken != null) {
                String stringExpiration = prefs.
                        getString("niconico_expiration", null);
                boolean tokenExpired = true;
                if (stringExpiration != null) {
                    try {
                        final long expirationTime = Long.parseLong(stringExpiration);
                        Calendar calender = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        // The expiration is in epoch seconds. At 1,000,000 s any value up to
                        // 1,001,200 counts as expired, so renewal starts 20 minutes early.
                        final long nowPlus20Minutes = calender.getTimeInMillis() / 1000L + 60 * 20L;
                        // If the token hasn't expired and we haven't expired client-side...
                        if (expirationTime > nowPlus20Minutes) {
                            tokenExpired = false;
                        }
                    } catch (Exception e) {
                        System.out.println("Could not parse expiration: " + stringExpiration);
                    }
                }
                // While the expiration is still far enough ahead, login() returns without renewing
                // and without showing anything.
                if (tokenExpired) {
                    // The stored refresh token is passed to ConfigLoginTask as the verifier.
                    Verifier refreshVerifier =
                            new Verifier(refreshToken);
                    ConfigLoginTask configLoginTask = new ConfigLoginTask(service,
                            refreshVerifier);
                    configLoginTask.execute();
                }
            } else {
                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("url", service.getAuthorizationUrl(null));
                intent.putExtra("class", NicoNicoProvider.class);
                intent.putExtra("apiKey", NicoNicoProvider.apiKey);
                intent.putExtra("apiSecret", NicoNicoProvider.apiSecret);
                intent.putExtra("scope", "user.videos.add user");
                intent.putExtra("callback", "https://localhost");
                intent.putExtra("oauth", service.getVersion());
                Norratia.getAuthCenter().setLoggingIn(getDisplayName());
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Norratia.Logger.warn(
                    "Unable to log in to NicoNico. Please make sure your developer key and developer secret are set correctly.");
            e.printStackTrace();
            logout();
        }
    }

    @Override
    public final void logout() {
        SharedPreferences prefs = Norratia.getSharedPreferences();
        prefs.edit().remove("niconico_token").remove("niconico_refresh_token").
        remove("niconico_expiration").remove("NicoNicoUsername").apply();
        Norratia.getAuthCenter().setLoggedIn(getDisplayName(), false);
    }

    @Override
    public final void share(BaseFragment fragment, String videoId, final ShareModel share) { }

    @Override
    public final String getDisplayName() {
        return "NicoNico";
    }

    public static Token getStoredToken() {
        SharedPreferences prefs;
        // Having the key is enough: its value may be empty, and no expiration is checked.
        if ((prefs = Norratia.getSharedPreferences()).contains("niconico_token")) {
            return new Token(prefs.getString("niconico_token", ""), "");
        }
        return null;
    }

    @Override
    public final ShareModel.Source getSource() {
        return ShareModel.Source.NICO_NICO;
    }

}
