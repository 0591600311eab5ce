/*
 * Opens a yes-or-no dialog over the share screen's host activity and passes itself to the confirm
 * listener, which gets the outer fragment through it.
 */
package com.norratia.android.ui.fragments;

import android.app.AlertDialog;
import android.view.View;

import sdk.shared.res.util.ResourceLookup;

/**
 * The "enable voice overlay" text on the share screen: asks whether to turn voice overlay on.
 * "Enable" goes on to VoiceEnableConfirmListener, "Not now" only closes the question.
 */
final class VoiceEnableClickListener implements View.OnClickListener {
    /**
     * Used for the host activity here, and read by VoiceEnableConfirmListener through the listener
     * passed to it.
     */
    final ShareFragment outer; // essentially an outer class for an inner private class

    VoiceEnableClickListener(ShareFragment outer) {
        this.outer = outer;
    }

    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(outer.getHostActivity());
        // Resource ids are passed rather than strings, so the builder looks the text up itself.
        builder.setTitle(ResourceLookup.getIdentifier("string", "norratiaEnableVoiceOverlayQuestion"));
        builder.setMessage(ResourceLookup.getIdentifier("string", "norratiaYouCanEnableVoiceOverlay"));
        builder.setNegativeButton(ResourceLookup.getIdentifier("string", "norratiaNotNow"), null);
        // The confirm listener gets this object, not the fragment.
        builder.setPositiveButton(ResourceLookup.getIdentifier("string", "norratiaEnable"), new VoiceEnableConfirmListener(this));
        builder.create().show();
    }
}
