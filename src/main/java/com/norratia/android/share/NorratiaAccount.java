/*
 * Represents the user's Norratia account as a share channel, with its state held in three shared
 * preference keys: username, auth token and a JSON user model. Login shows the sign-in fragment
 * inside a host activity. Logout runs LogoutTask, which tells the server and then clears those
 * keys. The static helpers read the token and the user model back and return null when either is
 * missing or unreadable, and isCurrentUser() compares a given user with the stored one by id.
 */
package com.norratia.android.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import sdk.core.common.app.HostActivity;
import sdk.shared.res.util.ResourceLookup;
import com.norratia.android.Norratia;
import com.norratia.android.server.client.api.ProfileApi;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.ui.util.TabBuilder;
import com.norratia.android.ui.fragments.SignInFragment;
import sdk.core.common.app.BaseFragment;
import com.google.gson.Gson;

/*
Represents a Norratia account stored on the system. Used for login and logout.
 */
public final class NorratiaAccount extends ShareChannel {
    private static NorratiaAccount instance = null;

    static NorratiaAccount instance() {
        if (instance == null) {
            instance = new NorratiaAccount();
        }
        return instance;
    }

    private NorratiaAccount() {}

    @Override
    public final String getDisplayName() {
        return "Norratia";
    }

    @Override
    public final String getLabel() {
        return ResourceLookup.getString("norratia");
    }

    @Override
    public final int getIconResId() {
        return ResourceLookup.getIdentifier("drawable", "norratia");
    }

    @Override
    public final int getSmallIconResId(boolean logged) {
        return ResourceLookup.getIdentifier("drawable", "norratia");
    }

    @Override
    public final ShareModel.Source getSource() {
        return null;
    }

    @Override
    public final boolean isLoggedIn() {
        // All three keys must be present. saveUser() alone writes only the user model, so it does
        // not make this true.
        return Norratia.getSharedPreferences().contains("NorratiaUsername") &&
                Norratia.getSharedPreferences().contains("NorratiaUserModel") &&
                Norratia.getSharedPreferences().contains("NorratiaAuthToken");
    }

    @Override
    public final void login(Context context) {
        // Any other context is ignored, so login does nothing outside a HostActivity.
        if (context instanceof HostActivity) {
            TabBuilder.showFragment((HostActivity) context, new SignInFragment());
        }
    }

    @Override
    public final void logout() {
        new LogoutTask().execute();
    }

    @Override
    public final void share(BaseFragment fragment, String videoId, final ShareModel share) {
        //do nothing
    }

    public static String getAuthToken() {
        String token = null;
        try {
            // Any error while reading gives null, the same result as having no stored token.
            token = Norratia.getSharedPreferences().getString("NorratiaAuthToken", null);
        } catch (Throwable t) {
            token = null;
        }
        return token;
    }

    public static UserModel getStoredUser() {
        UserModel user = null;
        try {
            final String userModelJson = Norratia.getSharedPreferences().
                    getString("NorratiaUserModel", null);
            // Gson returns null for a null string, so a missing model gives null; malformed JSON
            // throws and is caught below.
            user = new Gson().fromJson(userModelJson, UserModel.class);
        } catch (Throwable t) {
            user = null;
        }
        return user;
    }

    public static void saveUser(UserModel norratiaUser) {
        SharedPreferences prefs = Norratia.getSharedPreferences();
        // Only the user model is replaced; the username and token keys are left as they are.
        prefs.edit()
                .putString("NorratiaUserModel", new Gson().toJson(norratiaUser)).apply();
    }

    public final boolean isCurrentUser(UserModel user) {
        boolean isSelf = false;
        UserModel storedUser = getStoredUser();
        // Returns false when either user is missing or the given user has no id.
        if (user != null && user.id != null) {
            if (storedUser != null) {
                if (user.id.equals(storedUser.id)) {
                    isSelf = true;
                }
            }
        }
        return isSelf;
    }

    /**
     * The server logout and the key removal run on a background thread, and the auth center is
     * updated afterwards in onPostExecute on the UI thread. As an inner class, it uses the outer
     * channel's display name.
     */
    final class LogoutTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected final Void doInBackground(Void... v) {
            // The server call comes first, so the local keys are removed only after it returns.
            ProfileApi.logout();
                SharedPreferences prefs = Norratia.getSharedPreferences();
                prefs.edit().remove("NorratiaUsername").remove("NorratiaAuthToken").
                        remove("NorratiaUserModel").apply();
            return null;
        }

        @Override
        protected final void onPostExecute(Void result) {
            Norratia.getAuthCenter().setLoggedIn(getDisplayName(), false);
        }
    }
}
