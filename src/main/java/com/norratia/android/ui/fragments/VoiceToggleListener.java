/*
 * Reacts to the voice overlay toggle: without device support it shows an explanatory dialog, and
 * when checked while the stored setting is off it asks to enable, unchecking the toggle if the
 * user declines.
 */
package com.norratia.android.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CompoundButton;

import com.norratia.android.SdkState;
import com.norratia.android.ShareEvents;

import sdk.shared.res.util.ResourceLookup;

final class VoiceToggleListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Package-visible and final so the anonymous dialog listeners below can reach the fragment's
     * toggle.
     */
    final ShareFragment fragment; // essentially an outer class for an inner private class

    VoiceToggleListener(ShareFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Where voice overlay is unsupported, only that dialog is shown. Unchecking does nothing else
     * here.
     */
    public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
        // Support is read from SdkState at each change, not from the flag the fragment saved.
        if (!SdkState.isVoiceOverlaySupported()) {
            // voice overlay is not available, show a dialog saying so
            AlertDialog.Builder dialog = new AlertDialog.Builder(fragment.getHostActivity());
            dialog.setTitle(ResourceLookup.getIdentifier("string", "norratiaVoiceOverlayDisabled"));
            dialog.setMessage(ResourceLookup.getIdentifier("string", "norratiaVoiceOverlayDisabledDevice"));
            dialog.setNeutralButton(ResourceLookup.getIdentifier("string", "norratiaOk"), null);
            AlertDialog alert = dialog.create();
            alert.show();
            return;
        }

        // If the setting is already on, checking needs no prompt; the toggle state is read again
        // when sharing or replaying.
        if (isChecked) {
            if (!SdkState.isVoiceOverlayEnabled()) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(fragment.getHostActivity());
                dialog.setTitle(ResourceLookup.getIdentifier("string", "norratiaEnableVoiceOverlayQuestion"));
                dialog.setMessage(ResourceLookup.getIdentifier("string", "norratiaYouCanEnableVoiceOverlay"));

                // The cancel button -- revert the toggle
                dialog.setNegativeButton(ResourceLookup.getIdentifier("string", "norratiaNotNow"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface i, int index) {
                        // Unchecking here calls this listener again with isChecked false, which,
                        // when support exists, does nothing further.
                        fragment.voiceOverlayToggle.setChecked(false);
                    }
                });
                dialog.setPositiveButton(ResourceLookup.getIdentifier("string", "norratiaEnable"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface i, int index) {
                        // The toggle stays checked, the stored setting is turned on and
                        // ShareEvents listeners are told.
                        SdkState.setVoiceOverlayEnabled(true);
                        ShareEvents.notifyVoiceChanged();
                    }
                });
                AlertDialog alert = dialog.create();
                alert.show();
            }
        }
    }
}
