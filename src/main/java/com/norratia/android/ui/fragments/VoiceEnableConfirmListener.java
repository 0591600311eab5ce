/*
 * Confirms enabling voice overlay: turns the stored setting on, tells ShareEvents listeners, then
 * shows a dialog about the change.
 */
package com.norratia.android.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.norratia.android.SdkState;
import com.norratia.android.ShareEvents;

import sdk.shared.res.util.ResourceLookup;

final class VoiceEnableConfirmListener implements DialogInterface.OnClickListener {
    /**
     * Holds the VoiceEnableClickListener despite the field name; its outer field supplies the host
     * activity for the dialog.
     */
    private VoiceEnableClickListener fragment; // essentially an outer class for an inner private class

    VoiceEnableConfirmListener(VoiceEnableClickListener fragment) {
        this.fragment = fragment;
    }

    public void onClick(DialogInterface i, int index) {
        SdkState.setVoiceOverlayEnabled(true);
        // Announced before the dialog so registered listeners can refresh their voice controls.
        ShareEvents.notifyVoiceChanged();
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.outer.getHostActivity());
        builder.setTitle(ResourceLookup.getIdentifier("string", "norratiaVoiceOverlayEnabledExclamation"));
        builder.setMessage(ResourceLookup.getIdentifier("string", "norratiaVoiceOverlayEnabledFuture"));
        // A null listener means the OK button only closes the dialog.
        builder.setPositiveButton(ResourceLookup.getIdentifier("string", "norratiaOk"), null);
        builder.create().show();
    }
}
