/*
 * Follows or unfollows a user in the background and reports the result on the UI thread. The
 * action and the user are fixed at construction. Getters expose them, so a listener that receives
 * the task can tell which request finished. The request is sent only when the user has a non-empty
 * id. Otherwise doInBackground returns null, which onPostExecute reports as a failure with a null
 * status, the same as a null API result.
 */
package com.norratia.android.ui.task;

import android.os.AsyncTask;

import com.norratia.android.server.client.api.DeviceConfigClient;
import com.norratia.android.server.client.api.UnfollowApi;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;

public final class FollowTask extends AsyncTask<String, Void, GenericResponseModel<?>> {

    public interface FollowListener {
        public void onFollowUnfollowSuccess(FollowTask task);
        public void onFollowUnfollowFailure(FollowTask task, StatusModel status);
    }

    public enum FollowAction {
        FOLLOW,
        UNFOLLOW,
    }

    private FollowListener listener;
    private FollowAction action;
    private UserModel user;

    public FollowTask(FollowListener listener, FollowAction type, UserModel user) {
        this.listener = listener;
        action = type;
        this.user = user;
    }

    @Override
    protected final GenericResponseModel<?> doInBackground(String... params) {
        GenericResponseModel<?> result = null;

        // A null user, null id or empty id sends no request, and the listener then gets a failure
        // with a null status.
        if (user != null && user.id != null && !user.id.isEmpty()) {
            switch (action) {
            case FOLLOW:
                result = DeviceConfigClient.follow(user.id);
                break;
            case UNFOLLOW:
                result = UnfollowApi.unfollow(user.id);
                break;
            }
        }

        return result;
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<?> result) {
        if (listener != null) {
            if (result != null && result.status != null && result.status.equals(StatusModel.ERROR_CODE_OK)) {
                listener.onFollowUnfollowSuccess(this);
            } else if (result != null) {
                // A non-null result with a null status also lands here and passes null.
                listener.onFollowUnfollowFailure(this, result.status);
            } else {
                listener.onFollowUnfollowFailure(this, null);
            }
        }
    }

    public final FollowAction getAction() {
        return action;
    }

    public final UserModel getUser() {
        return user;
    }
}
