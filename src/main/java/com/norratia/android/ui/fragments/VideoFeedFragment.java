/*
 * Shows a paged grid of feed videos for one sort order, opening a detail screen when a video is
 * tapped. onCreateView calls setupList and then refreshList, which either starts the first page or
 * reuses the videos already held. Scrolling to the bottom starts the next page, and
 * pull-to-refresh clears everything and reloads. The videos list is shared with VideoFeedTask and
 * the adapter. loading, endReached, nextCursor and feedTask decide whether another page is
 * requested. onFeedLoaded and onError end each load.
 */
package com.norratia.android.ui.fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norratia.android.Norratia;
import com.norratia.android.server.data.types.SortOrder;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.playback.VideoFeedAdapter;
import com.norratia.android.ui.task.VideoFeedTask;
import com.norratia.android.ui.util.TabBuilder;
import com.norratia.android.ui.views.PullToRefreshGridView;
import sdk.shared.res.util.ResourceLookup;

import java.util.ArrayList;
import java.util.List;

public final class VideoFeedFragment extends Fragment implements VideoFeedTask.FeedLoadListener, PullToRefreshGridView.PullToRefreshListener {
    /**
     * Saved in onDestroyView, restored at the end of refreshList, and zeroed by a full reload.
     */
    private int scrollPosition = 0;
    /**
     * Static, so it is shared by every instance. refreshList() reloads whenever it differs from
     * the instance's feedType.
     */
    public static SortOrder defaultFeedType = SortOrder.TRENDING;
    /**
     * Package-private, so the anonymous listeners in setupList use them directly.
     */
    PullToRefreshGridView videoGrid;
    VideoFeedAdapter videoAdapter;
    /**
     * The sort order the held videos were loaded with.
     */
    private SortOrder feedType = SortOrder.TRENDING;
    /**
     * While true, scrolling starts no loads. It is set on the last page or an error, and cleared
     * by a full reload or a refresh.
     */
    boolean endReached = false;
    /**
     * Null means a first-page request when a load starts, or no further pages once onFeedLoaded
     * has run.
     */
    String nextCursor = null;
    /**
     * Progress footer shown while more pages may come.
     */
    private FrameLayout loadingFooter;
    private TextView errorFooter;
    VideoFeedTask feedTask;
    /**
     * The list is not cleared in onDestroyView, so refreshList can reuse it when the view is built
     * again.
     */
    List<VideoModel> videos = new ArrayList<>();
    /**
     * True from the start of a load until onFeedLoaded, and reset in onDestroyView. It keeps the
     * scroll listener to one task at a time.
     */
    boolean loading = false;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourceLookup.getIdentifier("layout", "z_norratia_fragment_video_list"), container, false);
        TabBuilder.showProgress((ViewGroup) rootView);
        TabBuilder.hideHeader(rootView);
        this.videoGrid = (PullToRefreshGridView) rootView.findViewById(ResourceLookup.getIdentifier("id", "list"));
        // setupList must run first, because refreshList uses the adapter and the grid's footers.
        setupList();
        refreshList();
        return rootView;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (this.feedTask != null) {
            // Stops the running page load, whether it is the first page or a scroll load.
            this.feedTask.cancel(true);
        }
        // The cancelled page never reports, so the next view may ask for it again.
        this.loading = false;
        // Restored at the end of refreshList().
        this.scrollPosition = this.videoGrid.getScrollY();
    }

    private void setupList() {
        this.videoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Grid positions include header rows, and each header fills getNumColumns() cells.
                // For example, with 1 header and 2 columns, position 5 maps to video 3.
                int pos = position - (VideoFeedFragment.this.videoGrid.getHeaderViewCount() * VideoFeedFragment.this.videoGrid.getNumColumns());
                // When getVideo returns null, nothing opens.
                VideoModel video = VideoFeedFragment.this.videoAdapter.getVideo(pos);
                if (video != null) {
                    ArrayList<VideoModel> videoList = new ArrayList<>();
                    videoList.add(video);
                    // A one-item list with multiple false plays just this video. It is the same
                    // VideoModel object the grid holds, so counts the detail screen updates are
                    // changed on it.
                    VideoDetailFragment videoFragment = new VideoDetailFragment(videoList, false, 0);
                    TabBuilder.showFragment(VideoFeedFragment.this.getActivity(), videoFragment);
                }
            }
        });
        // The adapter reads the same videos list that every VideoFeedTask adds to.
        this.videoAdapter = new VideoFeedAdapter(getActivity(), 0, this.videos, false, null, null);
        this.videoGrid.setAdapter(this.videoAdapter);
        this.videoGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            public final void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page once the last item is visible, unless a load is running or
                // the end was reached. loading is set before the task starts, so later scroll
                // events don't start a second one.
                if (!VideoFeedFragment.this.loading && firstVisibleItem + visibleItemCount == totalItemCount && !VideoFeedFragment.this.endReached) {
                    VideoFeedFragment.this.loading = true;
                    if (VideoFeedFragment.this.feedTask != null) {
                        // Any earlier task is cancelled before its field is replaced.
                        VideoFeedFragment.this.feedTask.cancel(true);
                    }
                    // The task continues from nextCursor and reports to onFeedLoaded or onError.
                    VideoFeedFragment.this.feedTask = new VideoFeedTask(VideoFeedFragment.this.videos, VideoFeedFragment.this, VideoFeedTask.FeedType.GAME, null, VideoFeedFragment.this.feedType, VideoFeedFragment.this.nextCursor);
                    VideoFeedFragment.this.feedTask.execute();
                }
            }
        });
        this.videoGrid.setPullToRefreshListener(this);
        // Pull-to-refresh stays off until the first load finishes or fails.
        this.videoGrid.setRefreshable(false);
        // Limits how far the grid can be pulled for a refresh.
        this.videoGrid.setMaxPullDistance(ResourceLookup.getDimension("norratiaRefreshMaxOverscroll"));
    }

    private void refreshList() {
        // The old loading footer is removed before a new one is added, so at most one is attached.
        this.videoGrid.removeFooterView(this.loadingFooter);
        // Full reload when nothing is cached or the default feed type has changed. Otherwise the
        // cached videos are reused, and a footer is shown only if more pages remain.
        if (this.videos.size() == 0 || this.feedType != defaultFeedType) {
            this.loadingFooter = new FrameLayout(getActivity());
            this.loadingFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            this.loadingFooter.setPadding(0, ResourceLookup.getDimension("norratiaWatchPadding"), 0, ResourceLookup.getDimension("norratiaWatchPadding"));
            TabBuilder.showProgress(this.loadingFooter);
            this.videoGrid.addFooterView(this.loadingFooter);
            // feedType is updated before the task starts, so the request uses the new order. Later
            // calls see the two equal and reuse the list.
            this.feedType = defaultFeedType;
            // Cleared before the task runs, so the first page fills an empty list.
            this.videos.clear();
            // Set so the scroll listener starts no second load while the first page is pending.
            this.loading = true;
            if (this.feedTask != null) {
                this.feedTask.cancel(true);
            }
            // The cursor is cleared, so the new task fetches the first page.
            this.nextCursor = null;
            this.endReached = false;
            this.feedTask = new VideoFeedTask(this.videos, this, VideoFeedTask.FeedType.GAME, null, this.feedType, this.nextCursor);
            this.feedTask.execute();
            // A new list opens at the top.
            this.scrollPosition = 0;
        } else {
            // A non-null cursor means onFeedLoaded expected more pages.
            if (this.nextCursor != null) {
                this.loadingFooter = new FrameLayout(getActivity());
                this.loadingFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                this.loadingFooter.setPadding(0, ResourceLookup.getDimension("norratiaWatchPadding"), 0, ResourceLookup.getDimension("norratiaWatchPadding"));
                TabBuilder.showProgress(this.loadingFooter);
                this.videoGrid.addFooterView(this.loadingFooter);
            }
            // This branch starts no load, so refresh can be turned on at once.
            this.videoGrid.setRefreshable(true);
            this.videoAdapter.notifyDataSetChanged();
        }
        // Applies the offset saved in onDestroyView, or 0 after a full reload.
        this.videoGrid.setScrollY(this.scrollPosition);
    }

    @Override
    public final void onFeedLoaded(VideoFeedTask feedTask, String newCursor, int videoCount) {
        // The adapter redraws from the shared videos list.
        this.videoAdapter.notifyDataSetChanged();
        this.videoGrid.setRefreshable(true);
        this.loading = false;
        // The cursor is kept for the next scroll load.
        this.nextCursor = newCursor;
        // Paging stops when the list holds at least videoCount items or no cursor comes back. For
        // example, 40 loaded of 40 ends paging even if a cursor was returned.
        if (this.videos.size() >= videoCount || this.nextCursor == null) {
            this.endReached = true;
            this.videoGrid.removeFooterView(this.loadingFooter);
            // Cleared so refreshList later adds no loading footer for this list.
            this.nextCursor = null;
        }
    }

    @Override
    public final void onError(StatusModel error) {
        Norratia.Logger.error("Something went wrong when trying to fetch feed page.");
        // The error may be null, and then only the first line is logged.
        if (error != null) {
            Norratia.Logger.error("  code: " + error.status_code);
            Norratia.Logger.error("  reason: " + error.status_reason);
        }
        // An error stops paging. Both footers are removed before the error text is added, so they
        // never stack.
        this.endReached = true;
        this.videoGrid.removeFooterView(this.loadingFooter);
        this.videoGrid.removeFooterView(this.errorFooter);
        // Refresh is turned back on, so pulling is the way to retry after an error.
        this.videoGrid.setRefreshable(true);
        this.errorFooter = new TextView(getActivity());
        this.errorFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        this.errorFooter.setPadding(ResourceLookup.getDimension("norratiaWatchPadding"), ResourceLookup.getDimension("norratiaWatchPadding"), ResourceLookup.getDimension("norratiaWatchPadding"), ResourceLookup.getDimension("norratiaWatchPadding"));
        this.errorFooter.setGravity(Gravity.CENTER);
        this.errorFooter.setText(ResourceLookup.getString("norratiaErrorRetrievingFeed"));
        this.errorFooter.setTextColor(Color.BLACK);
        this.videoGrid.addFooterView(this.errorFooter);
    }

    @Override
    public final void onRefresh(PullToRefreshGridView listView) {
        // Refresh stays disabled until the reload ends. setupList() rebuilds the adapter and
        // listeners, and with videos now empty refreshList() takes the full-reload branch.
        this.videoGrid.setRefreshable(false);
        this.videos.clear();
        this.videoAdapter.notifyDataSetChanged();
        this.endReached = false;
        // Both footers are removed here, and refreshList adds a new loading footer.
        this.videoGrid.removeFooterView(this.loadingFooter);
        this.videoGrid.removeFooterView(this.errorFooter);
        setupList();
        refreshList();
    }
}
