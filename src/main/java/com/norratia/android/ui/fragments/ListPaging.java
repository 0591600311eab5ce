package com.norratia.android.ui.fragments;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norratia.android.ui.util.TabBuilder;

import sdk.shared.res.util.ResourceLookup;

/**
 * The pieces of a list that loads a page at a time: the spinner footer shown while pages remain,
 * the text footer shown when a page fails, and the scroll listener that asks for the next page.
 */
final class ListPaging {
    private ListPaging() {
    }

    static FrameLayout newLoadingFooter(Context context) {
        FrameLayout footer = new FrameLayout(context);
        footer.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        footer.setPadding(0, ResourceLookup.getDimension("norratiaWatchPadding"), 0, ResourceLookup.getDimension("norratiaWatchPadding"));
        TabBuilder.showProgress(footer);
        return footer;
    }

    static TextView newErrorFooter(Context context, String text) {
        TextView footer = new TextView(context);
        footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        int padding = ResourceLookup.getDimension("norratiaWatchPadding");
        footer.setPadding(padding, padding, padding, padding);
        footer.setGravity(Gravity.CENTER);
        footer.setText(text);
        footer.setTextColor(Color.BLACK);
        return footer;
    }

    /**
     * Calls onLastRowVisible whenever the last row, footer included, is on screen; the list
     * decides there whether a page is due.
     */
    abstract static class ScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // no op
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                onLastRowVisible();
            }
        }

        abstract void onLastRowVisible();
    }
}
