/*
 * An error dialog with fixed no-video title and message whose dismissal also finishes the hosting
 * activity, taking the user off the screen.
 */
package com.norratia.android.ui.dialogs;

import android.content.DialogInterface;

import sdk.shared.res.util.ResourceLookup;

/**
 * Tells the user that the recorded video can't be read, so there is nothing to share. The screen
 * closes once the dialog is dismissed.
 */
public class InvalidVideoDialog extends ErrorDialogBuilder {
    public InvalidVideoDialog() {
        setTitle(ResourceLookup.getString("norratiaNoVideoAvailable"));
        setMessage(ResourceLookup.getString("norratiaInvalidVideo"));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the fragment's own dismissal handling, so the activity finishes only once the
        // dialog is gone.
        getActivity().finish();
    }
}
