package com.norratia.android.ui.fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.sdk.NotificationDetailModel;
import com.norratia.android.server.model.sdk.NotificationModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.ui.dialogs.ErrorDialogBuilder;
import com.norratia.android.ui.util.TabBuilder;
import com.norratia.android.ui.playback.FollowAdapter;
import com.norratia.android.ui.task.FollowTask;
import com.norratia.android.ui.task.NotificationDetailTask;
import com.norratia.android.ui.views.PullToRefreshGridView;

import sdk.shared.res.util.ResourceLookup;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing the list of users attached to a notification
 */
public final class FollowListFragment extends Fragment
                implements NotificationDetailTask.NotificationDetailListener, FollowTask.FollowListener, PullToRefreshGridView.PullToRefreshListener {
    /**
     * Must be non-null when the view is built: a() reads header_text, and refreshList reads
     * user_list.user_list and next_page. The no-argument constructor leaves it null.
     */
    private NotificationDetailModel detailModel;    // The detail model that contains the user list
    
    private PullToRefreshGridView listView;         // The PullToRefreshGridView that displays the list items
    private FollowAdapter adapter;                  // The Adapter used to back the list
    
    private NotificationDetailTask loadTask;        // The Asynctask used to load the list
    
    private List<UserModel> users = new ArrayList<UserModel>();     // The list of UI-displayable users
    
    private boolean exhausted = false;      // True if the server signals there are no more pages to request
    private boolean loading = false;        // True if the list is currently being loaded (more pages)
    private String nextPage = null;         // The 'next page' returned by the server
    
    private FrameLayout loadingFooter;      // The footer that is displayed when loading more list items
    private TextView errorFooter;           // The footer that is displayed in the case of an error
    
    public FollowListFragment() {
        // Required empty public constructor
    }
    
    public FollowListFragment(NotificationDetailModel model) {
        this.detailModel = model;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceLookup.getIdentifier("layout", "z_norratia_fragment_list"), container, false);
        
        // set header text
        TabBuilder.bindHeader(v, detailModel.header_text);
        
        listView = (PullToRefreshGridView)v.findViewById(ResourceLookup.getIdentifier("id", "list"));
        // refreshList runs first so the users list is already seeded, and the loading footer may
        // already be added, when initList builds the adapter over that same list.
        refreshList();
        initList();
        
        return v;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The page request held here is cancelled, so no page is loading when the view comes
        // back.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loading = false;
    }
    
    private void initList() {
        adapter = new FollowAdapter(getActivity(), 0, users);
        adapter.setFollowListener(this);
        listView.setAdapter(adapter);
        
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // no op
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last item, footer included, is on screen. The loading flag allows
                // only one request until onDetailLoaded clears it. The exhausted flag stops
                // requests after the last page or after a failure.
                if (!loading && (firstVisibleItem + visibleItemCount == totalItemCount) && !exhausted) {
                    loading = true;
                    
                    // get next page; the task is held so that a refresh cancels it
                    loadTask = new NotificationDetailTask(FollowListFragment.this, detailModel.id, NotificationModel.Action.Type.USER, nextPage);
                    loadTask.execute();
                }
            }
        });
        
        listView.setPullToRefreshListener(this);
        // In a() this runs after refreshList and overrides any setRefreshable(true) made there. In
        // onRefresh, refreshList runs afterwards and decides. Refreshing is otherwise re-enabled
        // only by onDetailLoaded or onDetailFailed.
        listView.setRefreshable(false);
        listView.setMaxPullDistance(ResourceLookup.getDimension("norratiaRefreshMaxOverscroll"));
    }
    
    private void refreshList() {
        // Handle the builtin list
        if (users.size() == 0) {
            // add builtin users into list
            users.addAll(detailModel.user_list.user_list);
            
            // check if we have another page to load
            if (detailModel.next_page != null) {
                // add loading indicator element
                loadingFooter = new FrameLayout(getActivity());
                loadingFooter.setLayoutParams(new AbsListView.LayoutParams(
                                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                loadingFooter.setPadding(0, ResourceLookup.getDimension("norratiaFollowListPadding"), 0, ResourceLookup.getDimension("norratiaFollowListPadding"));
                TabBuilder.showProgress(loadingFooter);
                // A new footer replaces the field's reference each time, so later removeFooterView
                // calls remove only the most recent footer.
                listView.addFooterView(loadingFooter);
                listView.setRefreshable(false);
                
                // get the next page
                loading = true;
                // Keep only one page load running.
                if (loadTask != null) {
                    loadTask.cancel(true);
                }
                nextPage = detailModel.next_page;
                loadTask = new NotificationDetailTask(this, detailModel.id, NotificationModel.Action.Type.USER, nextPage);
                loadTask.execute();
            } else {
                // no additional pages
                exhausted = true;
                listView.setRefreshable(true);
            }
        } else {
            // in case we were refreshing previously
            if (nextPage != null) {
                // add loading indicator element
                loadingFooter = new FrameLayout(getActivity());
                loadingFooter.setLayoutParams(new AbsListView.LayoutParams(
                                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                loadingFooter.setPadding(0, ResourceLookup.getDimension("norratiaFollowListPadding"), 0, ResourceLookup.getDimension("norratiaFollowListPadding"));
                TabBuilder.showProgress(loadingFooter);
                listView.addFooterView(loadingFooter);
            }
            listView.setRefreshable(true);
            // try and reload view
            adapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public void onFollowUnfollowFailure(FollowTask task, StatusModel status) {
        // Only the title depends on the action. The message is always the connection hint,
        // whatever the status.
        final String title = (task.getAction() == FollowTask.FollowAction.FOLLOW ?
                        ResourceLookup.getString("norratiaErrorFollow") : ResourceLookup.getString("norratiaErrorUnfollow"));
        final String subtitle = ResourceLookup.getString("norratiaCheckInternetConnection");
        new ErrorDialogBuilder().setTitle(title).setMessage(subtitle).show(getActivity().getFragmentManager(), null);
    }
    
    @Override
    public void onFollowUnfollowSuccess(FollowTask task) {
        UserModel user = task.getUser();
        if (user == null) {
            return;
        }
        
        switch (task.getAction()) {
            case FOLLOW:
                // The guard keeps the count consistent if the state already matches. For example,
                // followers_count 10 becomes 11 after two FOLLOW successes, not 12.
                if (!user.is_user_following) {
                    user.followers_count++;
                    user.is_user_following = true;
                }
                break;
            case UNFOLLOW:
                if (user.is_user_following) {
                    user.followers_count--;
                    user.is_user_following = false;
                }
                break;
            default:
                break;
        }
        
        // redraw the visible rows that show this user
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        for (int i = first; i <= last; i++) {
            // Compares by reference, so only rows holding this exact UserModel instance are
            // redrawn.
            if (user == listView.getItemAtPosition(i)) {
                // Children are indexed from the first visible position. For example, first=5 and
                // i=7 gives child 2. Passing the existing row as convertView rebinds it in place
                // without notifyDataSetChanged.
                View v = listView.getChildAt(i - first);
                listView.getAdapter().getView(i, v, listView);
            }
        }
    }
    
    @Override
    public void onDetailLoaded(NotificationDetailTask task, NotificationDetailModel model) {
        users.addAll(model.user_list.user_list);
        adapter.notifyDataSetChanged();
        loading = false;
        
        // A null next_page marks the last page.
        if (model.next_page == null) {
            exhausted = true;
            listView.removeFooterView(loadingFooter);
        }
        
        // Save the next page for next time
        nextPage = model.next_page;
        
        // Reenable refreshing
        listView.setRefreshable(true);
    }
    
    @Override
    public void onDetailFailed(StatusModel status) {
        Norratia.Logger.info("There was a problem loading the follow list page.");
        if (status != null) {
            Norratia.Logger.info("  Status " + status.status_code + ": " + status.status_reason);
        }
        
        // Paging stops after a failure until a pull-to-refresh resets exhausted. The old error
        // footer is removed first so at most one is shown.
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
        errorFooter.setText(ResourceLookup.getString("norratiaErrorRetrievingUserList"));
        errorFooter.setTextColor(Color.BLACK);
        listView.addFooterView(errorFooter);
    }
    
    // ************ PullToRefreshListener implementation ************
    
    @Override
    public void onRefresh(PullToRefreshGridView view) {
        // Clearing users makes refreshList take the first-load path again, and resetting exhausted
        // lets paging resume.
        listView.setRefreshable(false);
        users.clear();
        adapter.notifyDataSetChanged();
        
        exhausted = false;
        
        listView.removeFooterView(loadingFooter);
        listView.removeFooterView(errorFooter);
        
        initList();
        refreshList();
    }
}
