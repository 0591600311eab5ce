package com.norratia.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pager of the main tabs, declared in the tab layout. Pages change only through the tab bar.
 */
public class CustomViewPager extends a.a.a.e.KC_i {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
