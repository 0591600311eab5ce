package com.norratia.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.ui.dialogs.ErrorDialogBuilder;
import com.norratia.android.ui.playback.FollowAdapter;
import com.norratia.android.ui.task.FollowTask;
import com.norratia.android.ui.task.UserListLoadTask;
import com.norratia.android.ui.util.TabBuilder;
import com.norratia.android.ui.views.PullToRefreshGridView;

import sdk.core.common.app.BaseFragment;
import sdk.shared.res.util.ResourceLookup;

import java.util.ArrayList;
import java.util.List;

/**
 * The followers of a user, or the users they follow, loaded a page at a time as the list scrolls
 * down. A row opens that user's profile, and its button follows or unfollows them.
 */
public final class UserListFragment extends BaseFragment
                implements UserListLoadTask.UserListLoadListener, FollowTask.FollowListener, PullToRefreshGridView.PullToRefreshListener {
    /**
     * Both must be set when the view is built. The no-argument constructor leaves them null.
     */
    private UserModel user;
    private UserListLoadTask.ListType listType;

    private PullToRefreshGridView listView;
    private FollowAdapter adapter;
    private UserListLoadTask loadTask;
    private List<UserModel> users = new ArrayList<UserModel>();

    private boolean exhausted = false;      // True once the server has no more pages
    private boolean loading = false;        // True while a page is being loaded
    private String nextPage = null;         // The page token the server returned last

    private FrameLayout loadingFooter;
    private TextView errorFooter;

    public UserListFragment() {
        // Required empty public constructor
    }

    public UserListFragment(UserModel user, UserListLoadTask.ListType listType) {
        this.user = user;
        this.listType = listType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceLookup.getIdentifier("layout", "z_norratia_fragment_list"), container, false);

        if (listType == UserListLoadTask.ListType.FOLLOWERS) {
            TabBuilder.bindHeader(v, ResourceLookup.getQuantityString("norratiaFollowersSansCount", user.followers_count, user.followers_count));
        } else {
            TabBuilder.bindHeader(v, ResourceLookup.getString("norratiaFollowing"));
        }

        listView = (PullToRefreshGridView) v.findViewById(ResourceLookup.getIdentifier("id", "list"));
        listView.setMaxPullDistance(ResourceLookup.getDimension("norratiaRefreshMaxOverscroll"));
        listView.setPullToRefreshListener(this);
        // Users kept from an earlier view are shown again, and paging goes on from where it was.
        if (users.size() == 0 || !exhausted) {
            addLoadingFooter();
        }
        adapter = new FollowAdapter(getHostActivity(), 0, users);
        adapter.setFollowListener(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new ListPaging.ScrollListener() {
            @Override
            void onLastRowVisible() {
                // Only one request runs at a time, and none after the last page or a failure.
                if (!loading && !exhausted) {
                    loadPage();
                }
            }
        });
        listView.setRefreshable(users.size() > 0);
        if (users.size() == 0 && !loading) {
            loadPage();
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // A page cancelled here is asked for again when the view comes back.
        loading = false;
    }

    private void loadPage() {
        loading = true;
        loadTask = new UserListLoadTask(users, this, listType, nextPage);
        loadTask.execute(user.id);
    }

    private void addLoadingFooter() {
        loadingFooter = ListPaging.newLoadingFooter(getHostActivity());
        listView.addFooterView(loadingFooter);
    }

    @Override
    public void onPageLoaded(String nextToken, int totalUsers) {
        adapter.notifyDataSetChanged();
        loading = false;
        nextPage = nextToken;
        // A missing token, or every user already listed, marks the last page.
        if (nextToken == null || users.size() >= totalUsers) {
            exhausted = true;
            listView.removeFooterView(loadingFooter);
        }
        listView.setRefreshable(true);
    }

    @Override
    public void onFailure(StatusModel status) {
        Norratia.Logger.log("There was a problem loading the user list page.");
        if (status != null) {
            Norratia.Logger.log("  Status " + status.status_code + ": " + status.status_reason);
        }
        // Paging stops until a pull-to-refresh starts over, and only one error footer is shown.
        loading = false;
        exhausted = true;
        listView.removeFooterView(loadingFooter);
        listView.removeFooterView(errorFooter);
        listView.setRefreshable(true);
        errorFooter = ListPaging.newErrorFooter(getHostActivity(), ResourceLookup.getString("norratiaErrorRetrievingUserList"));
        listView.addFooterView(errorFooter);
    }

    @Override
    public void onRefresh(PullToRefreshGridView view) {
        // Starts over from the first page.
        listView.setRefreshable(false);
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        users.clear();
        adapter.notifyDataSetChanged();
        exhausted = false;
        nextPage = null;
        listView.removeFooterView(loadingFooter);
        listView.removeFooterView(errorFooter);
        addLoadingFooter();
        loadPage();
    }

    @Override
    public void onFollowUnfollowSuccess(FollowTask task) {
        UserModel followed = task.getUser();
        if (followed == null) {
            return;
        }
        // The flag check keeps a repeated callback from counting twice.
        if (task.getAction() == FollowTask.FollowAction.FOLLOW && !followed.is_user_following) {
            followed.followers_count++;
            followed.is_user_following = true;
        } else if (task.getAction() == FollowTask.FollowAction.UNFOLLOW && followed.is_user_following) {
            followed.followers_count--;
            followed.is_user_following = false;
        }
        // The row shows the new follower count.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFollowUnfollowFailure(FollowTask task, StatusModel status) {
        if (getHostActivity() == null) {
            return;
        }
        String title = ResourceLookup.getString(task.getAction() == FollowTask.FollowAction.FOLLOW ? "norratiaErrorFollow" : "norratiaErrorUnfollow");
        new ErrorDialogBuilder().setTitle(title).setMessage(ResourceLookup.getString("norratiaCheckInternetConnection"))
                .show(getHostActivity().getSupportFragmentManager(), null);
    }
}
