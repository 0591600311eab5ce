/*
 * Shows the user's notifications in a pull-to-refresh grid, fetching further pages as the end of
 * the list scrolls into view and opening a matching screen when one is tapped. The paging state in
 * loading, exhausted and nextPage is shared by the scroll listener, refreshList, onPageLoaded and
 * onFailure, while a footer shows either a progress indicator or an error text. A tap starts a
 * read task and, when the notification carries an action type, a detail task whose result picks
 * the screen to open. Pull-to-refresh clears the list and then rebuilds the adapter and listeners
 * before loading again.
 */
package com.norratia.android.ui.fragments;

import android.app.Activity;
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
import com.norratia.android.server.model.sdk.NotificationDetailModel;
import com.norratia.android.server.model.sdk.NotificationModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.ui.util.TabBuilder;
import com.norratia.android.ui.playback.NotificationAdapter;
import com.norratia.android.ui.task.NotificationDetailTask;
import com.norratia.android.ui.task.NotificationListTask;
import com.norratia.android.ui.task.NotificationReadTask;
import com.norratia.android.ui.task.SessionCheckTask;
import com.norratia.android.ui.views.PullToRefreshGridView;

import sdk.shared.res.util.ResourceLookup;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for notification list
 */
public final class NotificationListFragment extends Fragment
                implements SessionCheckTask.SessionCheckListener, NotificationDetailTask.NotificationDetailListener,
                NotificationReadTask.NotificationReadListener, NotificationListTask.NotificationListListener, PullToRefreshGridView.PullToRefreshListener {
    
    private PullToRefreshGridView listView;                     // The PullToRefreshGridView that displays the list items
    private NotificationAdapter adapter;                        // The Adapter used to back the list
    
    private NotificationListTask loadTask;                      // The Asynctask used to load the list
    /**
     * Shared with the adapter and handed to each NotificationListTask; it survives view
     * recreation, so refreshList can skip reloading, and only onRefresh clears it.
     */
    private List<NotificationModel> notifications = new ArrayList<NotificationModel>();
    
    private boolean loading = false;        // True if the list is currently being loaded (more pages)
    private boolean exhausted = false;      // True if server signals there are no more pages to request
    private String nextPage = null;         // The 'next page' returned by the server
    
    private FrameLayout loadingFooter;      // The footer that is displayed when loading more list items
    private TextView errorFooter;           // The footer that is displayed in the case of an error
    
    public NotificationListFragment() {
        // Required empty public constructor
    }
    
    /**
     * refreshList runs before initList: on first creation the list is empty, so refreshList starts
     * a load without touching the adapter; if items survived a destroyed view, it notifies the old
     * adapter, and initList then builds a new one over the same list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceLookup.getIdentifier("layout", "z_norratia_fragment_list"), container, false);
        
        TabBuilder.bindHeader(v, ResourceLookup.getString("norratiaNotifications"));
        listView = (PullToRefreshGridView)v.findViewById(ResourceLookup.getIdentifier("id", "list"));
        refreshList();
        initList();
        
        return v;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The page request held here is cancelled, so no page is loading when the view comes
        // back. Detail requests are not cancelled.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loading = false;
    }
    
    /**
     * Called from onCreateView and onRefresh; each call builds a fresh adapter over the same
     * notifications list and reattaches every listener.
     */
    private void initList() {
        adapter = new NotificationAdapter(getActivity(), 0, notifications);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the parent's adapter by position, so it can be null; the
                // checks below skip such taps.
                NotificationModel notification = (NotificationModel)parent.getAdapter().getItem(position);
                if (notification != null && notification.id != null) {
                    new NotificationReadTask(NotificationListFragment.this, notification).execute();
                }
                // A detail request needs an id and an action type; the progress shown here over
                // the fragment's root is hidden again in onDetailLoaded or onDetailFailed.
                if (notification != null && notification.id != null && notification.action != null && notification.action.action_type != null) {
                    TabBuilder.showProgress((ViewGroup)getView());
                    new NotificationDetailTask(NotificationListFragment.this, notification.id, notification.action.action_type).execute();
                }
            }
        });
        
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // no op
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Triggers once the last item, footer included, is visible. The loading flag
                // allows one request until onPageLoaded clears it. nextPage continues from the
                // last token returned. The task is held so that a refresh cancels it.
                if (!loading && (firstVisibleItem + visibleItemCount == totalItemCount) && !exhausted) {
                    loading = true;
                    
                    loadTask = new NotificationListTask(notifications, NotificationListFragment.this, nextPage);
                    loadTask.execute();
                }
            }
        });
        
        listView.setPullToRefreshListener(this);
        listView.setMaxPullDistance(ResourceLookup.getDimension("norratiaRefreshMaxOverscroll"));
    }
    
    /**
     * With exhausted false and an empty list, a progress footer is added, refreshing is disabled
     * and the first page is requested; with 20 retained items the footer is added again and the
     * list is only redrawn.
     */
    private void refreshList() {
        // Add loading indicator unless all pages were loaded
        if (!exhausted) {
            loadingFooter = new FrameLayout(getActivity());
            loadingFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                            AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            loadingFooter.setPadding(0, ResourceLookup.dpToPx(16, getActivity()), 0, ResourceLookup.dpToPx(16, getActivity()));
            TabBuilder.showProgress(loadingFooter);
            listView.addFooterView(loadingFooter);
        }
        
        if (notifications.size() == 0) {
            listView.setRefreshable(false);
            loading = true;
            // Cancelling the earlier task keeps one page load writing into the list, and the null
            // page token below makes the request start from the first page.
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            nextPage = null;
            loadTask = new NotificationListTask(notifications, this, nextPage);
            loadTask.execute();
            
            // The session check runs only alongside a first-page load; its outcome is only logged,
            // through onSessionCheckFailed.
            new SessionCheckTask(this).execute();
            
        } else {
            listView.setRefreshable(true);
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * onPageLoaded adds nothing itself; it only redraws the list the task was given and clears
     * loading, so the next scroll to the end can request the page named by the stored token.
     */
    @Override
    public void onPageLoaded(String nextPageToken) {
        adapter.notifyDataSetChanged();
        loading = false;

        // A null token means the last page arrived, so exhausted stops further scroll requests and
        // the progress footer goes away.
        if (nextPageToken == null) {
            exhausted = true;
            listView.removeFooterView(loadingFooter);
        }
        
        // Save the next page for next time
        nextPage = nextPageToken;
        listView.setRefreshable(true);
    }
    
    /**
     * Setting exhausted stops the scroll listener from retrying; only a pull-to-refresh resets it.
     * The old error footer is removed before a new one is added, so at most one error text shows.
     */
    @Override
    public void onFailure(StatusModel status) {
        Norratia.Logger.info("There was a problem loading the notification list page.");
        if (status != null) {
            Norratia.Logger.info("  Status " + status.status_code + ": " + status.status_reason);
        }
        exhausted = true;
        listView.removeFooterView(loadingFooter);
        listView.removeFooterView(errorFooter);
        listView.setRefreshable(true);
        
        // display error view
        errorFooter = new TextView(getActivity());
        errorFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        errorFooter.setPadding(ResourceLookup.getDimension("norratiaWatchPadding"), ResourceLookup.getDimension("norratiaWatchPadding"),
                        ResourceLookup.getDimension("norratiaWatchPadding"), ResourceLookup.getDimension("norratiaWatchPadding"));
        errorFooter.setGravity(Gravity.CENTER);
        errorFooter.setText(ResourceLookup.getString("norratiaErrorRetrievingNotificationList"));
        errorFooter.setTextColor(Color.BLACK);
        listView.addFooterView(errorFooter);
    }
    
    // ************ PullToRefreshListener implementation ************
    
    @Override
    public void onRefresh(PullToRefreshGridView view) {
        // Refresh stays disabled until a page arrives. Clearing the list and resetting exhausted
        // before refreshList makes it treat this as a first load: it re-adds the progress footer,
        // cancels any running page task and requests the first page again.
        listView.setRefreshable(false);
        notifications.clear();
        adapter.notifyDataSetChanged();
        
        exhausted = false;
        
        listView.removeFooterView(loadingFooter);
        listView.removeFooterView(errorFooter);
        
        initList();
        refreshList();
    }

    @Override
    public void onSessionCheckFailed(StatusModel status) {
        // The status is serialised with Gson for the log; a null status is logged as null.
        Norratia.Logger.info("onClearBadgesFailure(" + (status != null ? new Gson().toJson(status) : null) + ")");
    }

    /**
     * The action type of the detail request chooses the screen. For example, VIDEO with three
     * videos opens VideoDetailFragment with multiple set to true; USER with one user opens that
     * user's VideoListFragment; USER with more users opens FollowListFragment with the whole
     * model. Any other type, or an empty or missing list, opens nothing once the progress is
     * hidden.
     */
    @Override
    public void onDetailLoaded(NotificationDetailTask task, NotificationDetailModel model) {
        TabBuilder.hideProgress((ViewGroup)getView());
        Activity activity = getActivity();
        NotificationModel.Action.Type type = task.getActionType();
        
        // open the screen that matches the notification's action
        if (type == NotificationModel.Action.Type.VIDEO && model.video_list != null
                && model.video_list.video_list != null) {
            boolean multiple = model.video_list.video_list.size() > 1;
            TabBuilder.showFragment(activity, new VideoDetailFragment(model.video_list.video_list, multiple, 0));
            return;
        }
        if (type == NotificationModel.Action.Type.USER && model.user_list != null && model.user_list.user_list != null) {
            if (model.user_list.user_list.size() == 1) {
                TabBuilder.showFragment(activity, new VideoListFragment(model.user_list.user_list.get(0)));
                return;
            }
            if (model.user_list.user_list.size() > 1) {
                TabBuilder.showFragment(activity, new FollowListFragment(model));
            }
        }
    }

    /**
     * Only the progress overlay is removed; no error is shown for a failed detail request.
     */
    @Override
    public void onDetailFailed(StatusModel status) {
        TabBuilder.hideProgress((ViewGroup)getView());
    }

    /**
     * The model's read flag is set and the adapter is told by id, then redrawn so the row shows as
     * read.
     */
    @Override
    public void onSuccess(NotificationReadTask task) {
        task.getNotification().read = true;
        if (adapter != null) {
            adapter.markAsRead(task.getNotification().id);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only logged; the notification's read flag stays unchanged, so a later tap sends the read
     * request again.
     */
    @Override
    public void onReadFailed(StatusModel status) {
        Norratia.Logger.error("Error marking notification as read.");
        if (status != null) {
            Norratia.Logger.error("  status: " + status.status_code + ", reason: " + status.status_reason);
        }
    }
}
