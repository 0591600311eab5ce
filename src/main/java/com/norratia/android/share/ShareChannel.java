/*
 * Base type for every share destination. Subclasses supply the display name, source, login state,
 * login, logout and share. The defaults derive the identifier, label, icon and stored username all
 * from the display name, so that one string ties a channel to its auth-center events, its drawable
 * and its preference key.
 */
package com.norratia.android.share;

import android.app.Activity;
import android.content.Context;

import java.util.Locale;

import sdk.core.common.app.BaseFragment;
import sdk.shared.res.util.ResourceLookup;
import com.norratia.android.Norratia;
import com.norratia.android.server.model.sdk.ShareModel;

/*
A network or account a video can be shared to. The display name is the channel's id: the auth
center reports changes under it, and the stored username is kept under it plus "Username".
*/
public abstract class ShareChannel {

    public abstract String getDisplayName();

    public abstract ShareModel.Source getSource();

    public abstract boolean isLoggedIn();

    public abstract void login(Context context);

    public abstract void logout();

    public abstract void share(BaseFragment fragment, String videoId, ShareModel share);

    /**
     * The identifier equals the display name unless a subclass overrides it.
     */
    public String getIdentifier() {
        return getDisplayName();
    }

    /**
     * The name shown for the network in the settings rows.
     */
    public String getLabel() {
        return getDisplayName();
    }

    /**
     * The drawable named after the lower-cased display name, e.g. "facebook".
     */
    public int getIconResId() {
        // Lower-casing uses Locale.US so the resource name does not change with the device
        // language; for example, "YouTube" looks up the drawable "youtube".
        return ResourceLookup.getIdentifier("drawable", getDisplayName().toLowerCase(Locale.US));
    }

    /**
     * The state is shown by the background behind the icon, so the icon is the same for both.
     */
    public int getSmallIconResId(boolean on) {
        // The on/off flag is ignored, and the result is the same resource as getIconResId.
        return getIconResId();
    }

    /**
     * The name of the signed-in user, or null.
     */
    public String getUsername() {
        // The key is the display name plus "Username"; for example, "Twitter" reads
        // "TwitterUsername". It is absent until something stores it, and it is removed by
        // WebLoginShare.logout.
        return Norratia.getSharedPreferences().getString(getDisplayName() + "Username", null);
    }

    /**
     * True when the server shares to the network itself with the stored tokens.
     */
    public boolean isDirectShare() {
        return true;
    }

    /**
     * True when the channel shares through an app on the device instead of a login.
     */
    public boolean isSupported() {
        return false;
    }

    /**
     * Defaults to true, so channels that need no separate app never report it as missing.
     */
    public boolean isAppInstalled(Context context) {
        return true;
    }

    /**
     * Called with the current activity when the app this channel needs is missing.
     */
    public void attachActivity(Activity activity) { }
}
