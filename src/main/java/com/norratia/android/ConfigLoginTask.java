/*
 * Runs one token request off the UI thread and turns its raw answer into shared-preference
 * entries. doInBackground chooses a refresh grant or the scribe access-token exchange. It pulls
 * the refresh token, username and lifetime out of the raw response with a lenient pattern and
 * commits them all in one edit; any exception makes the result false. onPostExecute then runs on
 * the UI thread and either reports through AuthCenter or, for a failed refresh, logs the NicoNico
 * channel out.
 */
package com.norratia.android;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.norratia.android.share.AuthStore;
import com.norratia.android.share.NicoNicoProvider;

import org.scribe.model.OAuthConstants;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gets a channel's tokens from its provider in the background and stores them under the
 * channel's keys ("niconico_token", "niconico_refresh_token", "niconico_expiration" in epoch
 * seconds) and the username the answer names under "NicoNicoUsername", then reports the channel
 * signed in, or signed out when the exchange fails (a failed refresh also removes the stored
 * NicoNico tokens). Built by NicoNicoShare with the stored refresh token to renew the NicoNico
 * login (a refresh grant at the NicoNico token endpoint), and by AuthCenter with a login
 * redirect's code.
 */
public final class ConfigLoginTask extends AsyncTask<Void, Void, Boolean> {
    private final String accountId;
    private final OAuthService service;
    private final Token requestToken;
    private final Verifier verifier;
    /**
     * Chooses the path in both doInBackground and onPostExecute; only the public constructor sets
     * it, right after delegating.
     */
    private boolean refresh = false;

    /**
     * The refresh token travels in the Verifier slot; requestToken stays null because the refresh
     * path never reads it.
     */
    public ConfigLoginTask(OAuthService service, Verifier refreshToken) {
        this("NicoNico", service, null, refreshToken);
        refresh = true;
    }

    ConfigLoginTask(String accountId, OAuthService service, Token requestToken, Verifier verifier) {
        this.accountId = accountId;
        this.service = service;
        this.requestToken = requestToken;
        this.verifier = verifier;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Token token = refresh ? refreshNicoNico() : service.getAccessToken(requestToken, verifier);
            // Token keys use the lower-cased display name, so "NicoNico" gives "niconico_token";
            // Locale.ENGLISH keeps the lower-casing the same whatever the device language, while
            // the username key below keeps the original case.
            String key = accountId.toLowerCase(Locale.ENGLISH);
            String raw = token.getRawResponse();
            SharedPreferences.Editor prefs = Norratia.getSharedPreferences().edit();
            prefs.putString(key + "_token", token.getToken());
            String refreshToken = find(raw, "refresh_token");
            // An answer without a refresh token leaves any stored one in place rather than
            // clearing it.
            if (refreshToken != null) {
                prefs.putString(key + "_refresh_token", refreshToken);
            }
            String username = find(raw, "username");
            if (username != null) {
                prefs.putString(accountId + "Username", username);
            }
            String expiresIn = find(raw, "expires_in");
            if (expiresIn == null) {
                expiresIn = find(raw, "expires");
            }
            if (expiresIn != null) {
                // Stored as an absolute time: expires_in=3600 with now at 1000000 stores
                // "1003600". A non-numeric value throws NumberFormatException, caught below before
                // commit, so nothing from this answer is saved and the task reports false.
                long now = System.currentTimeMillis() / 1000L;
                prefs.putString(key + "_expiration", String.valueOf(now + Long.parseLong(expiresIn)));
            }
            // commit writes synchronously, which is acceptable here because doInBackground is off
            // the UI thread.
            prefs.commit();
            return true;
        } catch (Exception e) {
            Norratia.Logger.warn("Could not get the " + accountId + " tokens: " + e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean loggedIn) {
        // A refused refresh leaves no NicoNico tokens behind, so the next login opens the web login.
        if (refresh && !loggedIn) {
            AuthStore.getChannel(AuthStore.AuthSource.NICONICO).logout();
        } else {
            Norratia.getAuthCenter().setLoggedIn(accountId, loggedIn);
        }
    }

    private Token refreshNicoNico() {
        OAuthRequest request = new OAuthRequest(Verb.POST, NicoNicoProvider.accessTokenUrl);
        request.addBodyParameter("grant_type", "refresh_token");
        request.addBodyParameter("refresh_token", verifier.getValue());
        request.addBodyParameter(OAuthConstants.CLIENT_ID, NicoNicoProvider.apiKey);
        request.addBodyParameter(OAuthConstants.CLIENT_SECRET, NicoNicoProvider.apiSecret);
        // request.send() blocks until the answer arrives, which is why this is called only from
        // doInBackground.
        return new NicoNicoProvider().getAccessTokenExtractor().extract(request.send().getBody());
    }

    /**
     * The value of a field in a form ("a=1&b=2") or JSON ({"a":"1"}) answer, or null.
     */
    private static String find(String raw, String field) {
        if (raw == null) {
            return null;
        }
        // Matches the field name at a word boundary, optionally quoted, then = or :, then an
        // optionally quoted value running up to a quote, &, comma, } or whitespace. For example,
        // {"expires_in": 3600} yields "3600" and a=1&username=bob yields "bob". Searching for
        // "expires" does not hit "expires_in", since the name must be followed by = or :.
        Matcher m = Pattern.compile("\"?\\b" + field + "\"?\\s*[=:]\\s*\"?([^\"&,}\\s]+)").matcher(raw);
        return m.find() ? m.group(1) : null;
    }
}
