/*
 * Replaces a view's background with a solid pressed color while a touch is inside its bounds. It
 * restores a solid color on release, on cancel, or when the touch leaves the bounds. The existing
 * background drawable is replaced, not tinted. It returns false in every case, so click listeners
 * still fire.
 */
package com.norratia.android.ui.playback;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that changes a view's background color while it is pressed.
 */
public final class HighlightTouchListener implements View.OnTouchListener {
    private int restoreColor = Color.WHITE;
    private int pressedColor = Color.GRAY;

    public HighlightTouchListener() {}

    public HighlightTouchListener(int color, int pressedColor) {
        this.restoreColor = color;
        this.pressedColor = pressedColor;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // A touch outside the bounds, for example x = -5, restores the color at once.
        if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
            restoreBackground(v);
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                restoreBackground(v);
                break;
            default:
                v.setBackgroundColor(pressedColor);
                break;
        }

        return false;
    }

    private void restoreBackground(View v) {
        v.setBackgroundColor(restoreColor);
    }

}
