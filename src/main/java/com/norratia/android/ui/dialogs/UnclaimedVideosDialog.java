/*
 * An error dialog that is preset with the unclaimed-videos title and message and otherwise behaves
 * as its parent.
 */
package com.norratia.android.ui.dialogs;

import sdk.shared.res.util.ResourceLookup;

/**
 * Shown after sign-in when the server reports videos shared from this device without an account.
 */
public class UnclaimedVideosDialog extends ErrorDialogBuilder {
    public UnclaimedVideosDialog() {
        setTitle(ResourceLookup.getString("norratiaUnclaimedVideos"));
        setMessage(ResourceLookup.getString("norratiaUnclaimedVideosMessage"));
    }
}
