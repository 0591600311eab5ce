/*
 * Lists a user's followers or followed users, one page at a time. ListPaging starts
 * UserListLoadTask pages and this fragment reports their results back to it. Pull-to-refresh
 * clears the list and restarts paging from the first page. FollowAdapter rows send follow and
 * unfollow results here, where the affected user's count and flag are updated in place.
 */
package com.norratia.android.ui.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
    /**
     * Selects the header and is passed to every page load.
     */
    private UserListLoadTask.ListType listType;

    private PullToRefreshGridView listView;
    private FollowAdapter adapter;
    /**
     * The same list backs the adapter, is handed to each load task and is what ListPaging measures
     * against the total, so it is cleared rather than replaced.
     */
    private List<UserModel> users = new ArrayList<UserModel>();
    private final ListPaging paging = new ListPaging() {
        @Override
        AsyncTask<?, ?, ?> startPage(String page) {
            // Each page loads the users of this fragment's user id, after the given token.
            return new UserListLoadTask(users, UserListFragment.this, listType, page).execute(user.id);
        }
    };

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
            // The follower count serves both as the plural quantity and as the format argument.
            TabBuilder.bindHeader(v, ResourceLookup.getQuantityString("norratiaFollowersSansCount", user.followers_count, user.followers_count));
        } else {
            TabBuilder.bindHeader(v, ResourceLookup.getString("norratiaFollowing"));
        }

        listView = (PullToRefreshGridView) v.findViewById(ResourceLookup.getIdentifier("id", "list"));
        listView.setMaxPullDistance(ResourceLookup.getDimension("norratiaRefreshMaxOverscroll"));
        listView.setPullToRefreshListener(this);
        adapter = new FollowAdapter(getHostActivity(), 0, users);
        adapter.setFollowListener(this);
        // Pull-to-refresh is allowed only once there are rows.
        listView.setRefreshable(users.size() > 0);
        // Attach starts the first page when the list is empty, so the first load begins here.
        paging.attach(getHostActivity(), listView, adapter, users);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paging is stopped with the view, and a later view resumes from the same token.
        paging.stop();
    }

    @Override
    public void onPageLoaded(String nextToken, int totalUsers) {
        // The adapter is refreshed first; pageLoaded then compares the grown list with the total.
        adapter.notifyDataSetChanged();
        paging.pageLoaded(nextToken, totalUsers);
        listView.setRefreshable(true);
    }

    @Override
    public void onFailure(StatusModel status) {
        Norratia.Logger.info("There was a problem loading the user list page.");
        if (status != null) {
            Norratia.Logger.info("  Status " + status.status_code + ": " + status.status_reason);
        }
        // Paging stops until a pull-to-refresh starts over.
        listView.setRefreshable(true);
        paging.pageFailed(ResourceLookup.getString("norratiaErrorRetrievingUserList"));
    }

    @Override
    public void onRefresh(PullToRefreshGridView view) {
        // Starts over from the first page.
        listView.setRefreshable(false);
        // The running load is stopped before the list is cleared.
        paging.stop();
        users.clear();
        adapter.notifyDataSetChanged();
        paging.restart();
    }

    @Override
    public void onFollowUnfollowSuccess(FollowTask task) {
        UserModel followed = task.getUser();
        // A task without a user changes nothing.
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
        // No activity means the fragment is detached, so no dialog is shown.
        if (getHostActivity() == null) {
            return;
        }
        // The title names which action failed; the message always asks the user to check the
        // connection.
        String title = ResourceLookup.getString(task.getAction() == FollowTask.FollowAction.FOLLOW ? "norratiaErrorFollow" : "norratiaErrorUnfollow");
        new ErrorDialogBuilder().setTitle(title).setMessage(ResourceLookup.getString("norratiaCheckInternetConnection"))
                .show(getHostActivity().getFragmentManager(), null);
    }
}
