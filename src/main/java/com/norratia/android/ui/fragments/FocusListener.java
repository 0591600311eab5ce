package com.norratia.android.ui.fragments;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard whenever the watched view loses focus, including when
 * ClearFocusTouchListener clears it. The fragment argument is ignored.
 */
final class FocusListener implements View.OnFocusChangeListener {
    FocusListener(ShareFragment fragment) {
        // the fragment is not needed here
    }

    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            // hide the soft keyboard when the field loses focus
            InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
