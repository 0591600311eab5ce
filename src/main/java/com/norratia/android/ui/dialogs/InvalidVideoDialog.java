package com.norratia.android.ui.dialogs;

import sdk.shared.res.util.ResourceLookup;

/**
 * Tells the user that the recorded video can't be read, so there is nothing to share.
 */
public class InvalidVideoDialog extends ErrorDialogBuilder {
    public InvalidVideoDialog() {
        setTitle(ResourceLookup.getString("norratiaNoVideoAvailable"));
        setMessage(ResourceLookup.getString("norratiaInvalidVideo"));
    }
}
