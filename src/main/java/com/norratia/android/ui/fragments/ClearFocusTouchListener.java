/*
 * Clears focus from the share screen's description field when a touch begins outside that field's
 * visible rectangle, so tapping elsewhere ends editing.
 */
package com.norratia.android.ui.fragments;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

final class ClearFocusTouchListener implements View.OnTouchListener {
    private ShareFragment fragment; // essentially an outer class for an inner private class

    ClearFocusTouchListener(ShareFragment fragment) {
        this.fragment = fragment;
    }

    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent evt) {
        if (evt.getAction() == MotionEvent.ACTION_DOWN) {
            if (fragment.descriptionInput.isFocused()) {
                Rect outRect = new Rect();
                fragment.descriptionInput.getGlobalVisibleRect(outRect);
                // Raw coordinates are used because the rectangle comes from getGlobalVisibleRect,
                // in global coordinates rather than this view's own.
                if (!outRect.contains((int) evt.getRawX(), (int) evt.getRawY())) {
                    // touch was not within bounds of descriptionInput; clear its focus
                    fragment.descriptionInput.clearFocus();
                }
            }
        }
        // Returning false leaves the event unconsumed, so the touched view still handles it.
        return false;
    }
}
