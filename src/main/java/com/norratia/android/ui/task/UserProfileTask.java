/*
 * Looks up a user by username in the background and delivers the user model to the listener on the
 * UI thread. A null username skips the request, so doInBackground returns null. The listener then
 * gets onUserFailed with a null status, the same as a null API result. An OK status without a
 * response body is reported as a failure that carries that OK status.
 */
package com.norratia.android.ui.task;

import android.os.AsyncTask;

import com.norratia.android.server.client.api.UserLookupApi;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;

public final class UserProfileTask extends AsyncTask<Void, Void, GenericResponseModel<UserModel>> {

    public interface UserProfileListener {
        public void onUserLoaded(UserModel user);
        public void onUserFailed(StatusModel status);
    }

    private UserProfileListener listener;
    private String username;

    public UserProfileTask(UserProfileListener listener, String username) {
        this.listener = listener;
        this.username = username;
    }

    @Override
    protected final GenericResponseModel<UserModel> doInBackground(Void... params) {
        GenericResponseModel<UserModel> result = null;

        // Without a username there is nothing to look up, so result stays null.
        if (username != null) {
            result = UserLookupApi.getUser(username);
        }

        return result;
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<UserModel> result) {
        if (listener != null) {
            if (result != null && result.status != null && result.response != null && result.status.equals(StatusModel.ERROR_CODE_OK)) {
                listener.onUserLoaded(result.response);
            } else if (result != null && result.status != null) {
                listener.onUserFailed(result.status);
            } else {
                listener.onUserFailed(null);
            }
        }
    }
}
