/*
 * Drives page-by-page loading for a list view. The owner supplies startPage and reports each
 * result through pageLoaded or pageFailed. The loading and exhausted flags gate every load, so at
 * most one page is in flight and nothing more is asked for after the last page or a failure, until
 * restart. Attach must run before the other calls, because it sets the context, list and items
 * they use.
 */
package com.norratia.android.ui.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.norratia.android.ui.util.TabBuilder;
import com.norratia.android.ui.views.PullToRefreshGridView;

import sdk.shared.res.util.ResourceLookup;

import java.util.List;

/**
 * The paging of a list that loads a page at a time: the spinner footer shown while pages remain,
 * the text footer shown when a page fails, and the scroll listener that asks for the next page.
 * Only one page loads at a time, and none after the last page or a failure.
 */
abstract class ListPaging implements AbsListView.OnScrollListener {
    /**
     * Set on each attach, so a rebuilt view replaces the old references.
     */
    private Context context;
    private PullToRefreshGridView list;
    private List<?> items;
    /**
     * The latest started page, kept so stop can cancel it.
     */
    private AsyncTask<?, ?, ?> task;

    private boolean loading = false;        // True while a page is being loaded
    private boolean exhausted = false;      // True once the server has no more pages
    /**
     * nextPage only changes when a page loads or on restart, so a cancelled or repeated request
     * asks for the same page again.
     */
    private String nextPage = null;         // The page token the server returned last

    private FrameLayout loadingFooter;
    private TextView errorFooter;

    /**
     * Starts and returns the task that loads the page after the given token (null for the first).
     */
    abstract AsyncTask<?, ?, ?> startPage(String page);

    /**
     * Shows the items in a new view. Items kept from an earlier view are shown again, and paging
     * goes on from where it was.
     */
    final void attach(Context context, PullToRefreshGridView list, ListAdapter adapter, List<?> items) {
        this.context = context;
        this.list = list;
        this.items = items;
        // The spinner footer is added while more pages may come, or when the list is empty.
        if (items.size() == 0 || !exhausted) {
            addLoadingFooter();
        }
        list.setAdapter(adapter);
        list.setOnScrollListener(this);
        // A list that already has items does not reload on reattach; an empty one loads its first
        // page unless a load is already running.
        if (items.size() == 0 && !loading) {
            loadPage();
        }
    }

    /**
     * Cancels the page being loaded. A page cancelled here is asked for again later.
     */
    final void stop() {
        // Clearing the flag lets the next scroll or attach start the same page over.
        if (task != null) {
            task.cancel(true);
        }
        loading = false;
    }

    /**
     * Starts over from the first page.
     */
    final void restart() {
        // The caller stops the old load and clears the items first; both footers are removed so
        // only one fresh spinner remains.
        exhausted = false;
        nextPage = null;
        list.removeFooterView(loadingFooter);
        list.removeFooterView(errorFooter);
        addLoadingFooter();
        loadPage();
    }

    /**
     * A missing token, or every item already listed, marks the last page.
     */
    final void pageLoaded(String nextToken, int total) {
        loading = false;
        nextPage = nextToken;
        // For example, 20 items against a total of 20 ends paging even if a token came back, and a
        // null token ends it at any count.
        if (nextToken == null || items.size() >= total) {
            exhausted = true;
            list.removeFooterView(loadingFooter);
        }
    }

    /**
     * Paging stops until it starts over, and only one error footer is shown.
     */
    final void pageFailed(String text) {
        loading = false;
        // Marking the list exhausted stops scroll loads, so only restart resumes paging.
        exhausted = true;
        list.removeFooterView(loadingFooter);
        // The earlier error footer is removed before a new one is added.
        list.removeFooterView(errorFooter);
        errorFooter = new TextView(context);
        errorFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        int padding = ResourceLookup.getDimension("norratiaWatchPadding");
        errorFooter.setPadding(padding, padding, padding, padding);
        errorFooter.setGravity(Gravity.CENTER);
        errorFooter.setText(text);
        errorFooter.setTextColor(Color.BLACK);
        list.addFooterView(errorFooter);
    }

    private void loadPage() {
        loading = true;
        // The first call passes null, which asks for the first page.
        task = startPage(nextPage);
    }

    private void addLoadingFooter() {
        // Each call builds a new footer, and callers remove the previous one first.
        loadingFooter = new FrameLayout(context);
        loadingFooter.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        loadingFooter.setPadding(0, ResourceLookup.getDimension("norratiaWatchPadding"), 0, ResourceLookup.getDimension("norratiaWatchPadding"));
        TabBuilder.showProgress(loadingFooter);
        list.addFooterView(loadingFooter);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // no op
    }

    /**
     * Asks for the next page whenever the last row, footer included, is on screen.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The footer counts as a row, so reaching it triggers the load. For example, first 10 plus
        // 5 visible equals a total of 15, and the next page starts.
        if (firstVisibleItem + visibleItemCount == totalItemCount && !loading && !exhausted) {
            loadPage();
        }
    }
}
