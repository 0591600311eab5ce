/*
 * Tints a view's background by multiplying it with a pressed color while a touch is inside the
 * view. The tint is restored on release, on cancel, or as soon as the touch leaves the view's
 * bounds. It always returns false, so the view's own click handling still runs. Views without a
 * background are left untouched.
 */
package com.norratia.android.ui.playback;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that adds a color filter to the background of a view being pressed.
 */
public final class FilterTouchListener implements View.OnTouchListener {
    private int idleFilterColor = 0;
    /**
     * The default pressed tint multiplies the background toward light gray.
     */
    private int pressedFilterColor = 0xFFDDDDDD;

    public FilterTouchListener() {}

    public FilterTouchListener(int idleColor, int pressedColor) {
        this.idleFilterColor = idleColor;
        this.pressedFilterColor = pressedColor;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Drawable background = view.getBackground();
        if (background == null) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();
        // A touch outside the bounds, for example x = -5 or y greater than the height, restores
        // the idle look immediately.
        if (x < 0 || x > view.getWidth() || y < 0 || y > view.getHeight()) {
            applyColorFilter(background);
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                applyColorFilter(background);
                break;
            default:
                background.setColorFilter(pressedFilterColor, PorterDuff.Mode.MULTIPLY);
                break;
        }

        return false;
    }

    private void applyColorFilter(Drawable background) {
        // An idle color of 0 means no tint, so the filter is cleared instead of multiplying by a
        // fully transparent color.
        if (idleFilterColor == 0) {
            background.clearColorFilter();
        } else {
            background.setColorFilter(idleFilterColor, PorterDuff.Mode.MULTIPLY);
        }
    }

}
