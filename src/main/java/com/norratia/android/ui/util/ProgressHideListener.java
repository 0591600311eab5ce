package com.norratia.android.ui.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Removes the progress overlay from its root once the fade-out ends, so it stops taking touches.
 */
final class ProgressHideListener extends AnimatorListenerAdapter {
    private ViewGroup root;
    private View overlay;

    ProgressHideListener(ViewGroup root, View overlay) {
        this.root = root;
        this.overlay = overlay;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        root.removeView(overlay);
    }
}
