/*
 * A share channel that does nothing. Sharing, login and logout are empty, it never reports being
 * logged in, and it returns a null source and an empty display name. One instance is created on
 * the first instance() call and reused.
 */
package com.norratia.android.share;

import android.content.Context;

import sdk.core.common.app.BaseFragment;
import com.norratia.android.server.model.sdk.ShareModel;

public final class NoOpShare extends ShareChannel {

    private static NoOpShare instance = null;

    static NoOpShare instance() {
        if (instance == null) {
            instance = new NoOpShare();
        }
        return instance;
    }

    private NoOpShare() {
    }

    @Override
    public final boolean isLoggedIn() {
        // Not needed.
        return false;
    }

    @Override
    public final void login(Context context) {
        // Not needed.
    }

    @Override
    public final void logout() { }

    /**
     * Callers that read the source must handle null from this channel.
     */
    @Override
    public final ShareModel.Source getSource() {
        return null;
    }

    @Override
    public final void share(BaseFragment fragment, String videoId, final ShareModel share) { }

    @Override
    public final String getDisplayName() {
        return "";
    }

    @Override
    public final boolean isDirectShare() {
        return false;
    }
}
