/*
 * Loads one page of a user's followers or following and appends it to a list the caller owns. The
 * constructor fixes the list to fill, the list type and a page token. Execute takes the id of the
 * user whose list is wanted. onPostExecute appends the page on the UI thread, then passes the
 * next-page token and a total to onPageLoaded. The total adds the registered and unregistered user
 * counts. Failures pass the response status, or null when the result or its status is missing.
 */
package com.norratia.android.ui.task;

import android.os.AsyncTask;

import com.norratia.android.server.client.api.FollowingApi;
import com.norratia.android.server.client.api.SocialApi;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserFeedModel;
import com.norratia.android.server.model.sdk.UserModel;

import java.util.List;

public final class UserListLoadTask extends AsyncTask<String, Void, GenericResponseModel<UserFeedModel>> {

    public interface UserListLoadListener {
        public void onPageLoaded(String nextToken, int totalUsers);
        public void onFailure(StatusModel status);
    }

    public enum ListType {
        FOLLOWERS,
        FOLLOWING,
    }

    private UserListLoadListener listener;
    private List<UserModel> users;
    /**
     * The constructor always overwrites this default. A null listType would make the switch in
     * doInBackground throw.
     */
    private ListType listType = ListType.FOLLOWERS;
    private String pageToken = null;

    public UserListLoadTask(List<UserModel> l, UserListLoadListener listener, ListType listType, String pageToken) {
        users = l;
        this.listener = listener;
        this.listType = listType;
        this.pageToken = pageToken;
    }

    @Override
    protected final GenericResponseModel<UserFeedModel> doInBackground(String... arg0) {
        GenericResponseModel<UserFeedModel> result = null;
        // The first execute argument names the user whose followers or followed users are fetched.
        // The page token comes from the constructor.
        final String myUserId = arg0[0];

        switch (listType) {
        case FOLLOWERS:
            result = SocialApi.getFollowers(myUserId, pageToken);
            break;
        case FOLLOWING:
            result = FollowingApi.getFollowing(myUserId, pageToken);
            break;
        }
        return result;
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<UserFeedModel> result) {
        String nextToken = null;
        // Stays 0 unless the response succeeds, since only the success branch sums the two counts.
        int totalUsers = 0;

        if (result != null && result.status != null && result.response != null && result.status.equals(StatusModel.ERROR_CODE_OK)) {
            nextToken = result.response.next_page;
            // For example, 12 registered and 3 unregistered users give a total of 15.
            totalUsers = result.response.registered_user_count + result.response.unregistered_user_count;

            // A missing user_list adds nothing, and onPageLoaded still fires with the token and
            // total.
            if (result.response.user_list != null) {
                for (UserModel user : result.response.user_list) {
                    users.add(user);
                }
            }

            if (listener != null) {
                listener.onPageLoaded(nextToken, totalUsers);
            }
        } else if (result != null && result.status != null) {
            if (listener != null) {
                listener.onFailure(result.status);
            }
        } else {
            if (listener != null) {
                listener.onFailure(null);
            }
        }
    }
}
