package com.norratia.android.ui.playback;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter for text fields that removes newlines
 */
public final class NewlineStrippingFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Returning null keeps the input unchanged. Otherwise each newline of the changed range
        // becomes a space, so pasted "a\nb" becomes "a b".
        if (source.subSequence(start, end).toString().contains("\n")) {
            return source.subSequence(start, end).toString().replaceAll("\n", " ");
        } else {
            return null;
        }
    }
}
