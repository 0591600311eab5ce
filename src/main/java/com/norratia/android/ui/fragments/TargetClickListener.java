/*
 * Handles a tap on one share target icon: flips its stored choice and, when it was just turned on,
 * undoes it without a network or when the channel's app is missing, or starts login for an
 * unsupported channel.
 */
package com.norratia.android.ui.fragments;

import android.view.View;

import com.norratia.android.ui.dialogs.NoConnectionDialog;

import sdk.shared.res.util.ResourceLookup;

final class TargetClickListener implements View.OnClickListener {
    private int index;
    private ShareFragment fragment; // an inner class has an enclosing class...

    TargetClickListener(ShareFragment fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    public void onClick(View view) {
        // Turning a target off needs nothing more, so only a switch to on goes further.
        boolean isOn = fragment.toggleTarget(index);
        if ((isOn) && (fragment.shareTargets[index] != null)) {
            if (!ResourceLookup.isNetworkAvailable()) {
                new NoConnectionDialog().show(this.fragment.getHostActivity().getFragmentManager(), null);
                // The second toggle reverts the first, since the first has already written the
                // preference on the UI thread.
                this.fragment.toggleTarget(index);
                return;
            }
            if (fragment.shareTargets[index].isSupported()) {
                if (!fragment.shareTargets[index].isAppInstalled(fragment.getHostActivity().getApplicationContext())) {
                    fragment.toggleTarget(index);
                    // The target stays off while attachActivity runs for the missing app.
                    fragment.shareTargets[index].attachActivity(fragment.getHostActivity());
                }
            }
            else {
                fragment.shareTargets[index].login(fragment.getHostActivity());
            }
        }
    }
}
