/*
 * Keeps a list of sign-in listeners and one pending web-login slot. A channel calls setLoggingIn
 * as it opens its web login. The redirect handler or cancelLogin then takes that slot exactly
 * once, so a later redirect or cancel finds nothing pending. With a code, handleRedirect hands the
 * exchange to ConfigLoginTask, whose result reaches the listeners through setLoggedIn; without
 * one, the channel is reported signed out at once. The listener list is guarded by the instance
 * lock, but listeners are always called outside it.
 */
package com.norratia.android;

import android.net.Uri;

import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the AuthListeners and tells them of sign-in changes. A web login's redirect is handed to
 * it; it exchanges the redirect's code for the tokens of the channel being logged in.
 */
public final class AuthCenter {
    /**
     * Guarded by this object's lock; it never holds the same listener twice, because addListener
     * checks contains first.
     */
    private final List<AuthListener> listeners = new ArrayList<AuthListener>();

    /**
     * The display name of the channel whose web login was started last, or null.
     */
    private String loggingIn = null;

    /**
     * Package-private: the one instance is the one Norratia creates and hands out through
     * Norratia.getAuthCenter.
     */
    AuthCenter() {
    }

    public synchronized void addListener(AuthListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(AuthListener listener) {
        listeners.remove(listener);
    }

    /**
     * Tells every listener that the account signed in or out. Listeners post their view work to
     * the UI thread themselves.
     */
    public void setLoggedIn(String accountId, boolean loggedIn) {
        List<AuthListener> copy;
        // The copy is taken under the lock and the listeners are called outside it, on the
        // caller's thread, so a listener that adds or removes listeners during its callback
        // neither deadlocks nor disturbs this loop.
        synchronized (this) {
            copy = new ArrayList<AuthListener>(listeners);
        }
        for (AuthListener listener : copy) {
            listener.onAuthChange(accountId, loggedIn);
        }
    }

    /**
     * Called by a channel as it opens its web login, so the redirect that ends it is credited to
     * that channel.
     */
    public synchronized void setLoggingIn(String accountId) {
        loggingIn = accountId;
    }

    /**
     * Ends a web login closed before its redirect as a redirect without a code would: the channel
     * being logged in is reported signed out. After a redirect nothing is pending and nothing is
     * reported.
     */
    public static void cancelLogin() {
        AuthCenter center = Norratia.getAuthCenter();
        String accountId = center.takeLoggingIn();
        if (accountId != null) {
            center.setLoggedIn(accountId, false);
        }
    }

    /**
     * Reads and clears the slot in one locked step, so a redirect and a cancel racing for the same
     * login cannot both report it.
     */
    private synchronized String takeLoggingIn() {
        String accountId = loggingIn;
        loggingIn = null;
        return accountId;
    }

    public static void handleRedirect(String url, OAuthService service) {
        handleRedirect(url, service, null);
    }

    /**
     * Takes the code ("code", or "oauth_verifier") from the redirect and exchanges it in the
     * background for the tokens of the channel being logged in. A redirect without a code, such
     * as a refused login, reports that channel as signed out.
     */
    public static void handleRedirect(String url, OAuthService service, Token requestToken) {
        AuthCenter center = Norratia.getAuthCenter();
        // The slot is cleared before any check below, so even an unmatched or code-less redirect
        // leaves nothing pending.
        String accountId = center.takeLoggingIn();
        Uri uri = Uri.parse(url);
        String code = uri.getQueryParameter("code");
        if (code == null) {
            code = uri.getQueryParameter("oauth_verifier");
        }
        // A redirect with no login pending is dropped without telling any listener.
        if (accountId == null) {
            Norratia.Logger.warn("A login redirect arrived with no login started.");
            return;
        }
        if (code == null) {
            Norratia.Logger.warn("The " + accountId + " login ended without a code.");
            center.setLoggedIn(accountId, false);
            return;
        }
        // Listeners hear the outcome later, from ConfigLoginTask.onPostExecute; requestToken is
        // null when the two-argument overload was used.
        new ConfigLoginTask(accountId, service, requestToken, new Verifier(code)).execute();
    }
}
