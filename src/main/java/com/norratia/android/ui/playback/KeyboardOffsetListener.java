/*
 * On each global layout, compares the window's visible height with the last height seen and, when
 * it changes, shifts the anchor view by vertical translation. The starting height is read in the
 * constructor, so it reflects the window as it is at construction.
 */
package com.norratia.android.ui.playback;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import sdk.shared.res.util.ResourceLookup;

/**
 * Moves the anchor view up when the keyboard is displayed.
 */
public final class KeyboardOffsetListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private int lastVisibleHeight;
    private View anchorView;
    private Object layoutParams;
    public KeyboardOffsetListener(View anchorView) {
        this.anchorView = anchorView;
        this.lastVisibleHeight = getVisibleFrameHeight();
    }
    @Override
    public void onGlobalLayout() {
        if (layoutParams == null) {
            layoutParams = anchorView.getLayoutParams();
        }
        if (layoutParams == null) {
            return;
        }
        int height = getVisibleFrameHeight();
        if (height == lastVisibleHeight) {
            return;
        }

        int frameHeight = anchorView.getRootView().getHeight();
        View view = anchorView.getRootView().findViewById(ResourceLookup.getIdentifier("id", "norratia_main"));
        if (view == null) {
            return;
        }
        int bottom = view.getBottom();
        // Example: frame 1920, visible height 1200, norratia_main bottom 1800 gives keyboardHeight
        // 720 and translation -720 + 1920 - 1800 = -600. A keyboardHeight of 0 resets the
        // translation to 0.
        int keyboardHeight = frameHeight - height;
        if (keyboardHeight > 0) {
            anchorView.setTranslationY(-keyboardHeight + frameHeight - bottom);
        } else {
            anchorView.setTranslationY(-keyboardHeight);
        }
        lastVisibleHeight = height;
    }

    private int getVisibleFrameHeight() {
        Rect rect = new Rect();
        anchorView.getWindowVisibleDisplayFrame(rect);
        return rect.bottom - rect.top;
    }
}
