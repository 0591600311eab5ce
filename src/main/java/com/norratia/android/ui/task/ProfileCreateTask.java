/*
 * Registers a new profile in the background and reports the created user to the listener on the UI
 * thread. Execute arguments arrive as username, password and email. doInBackground reorders them
 * for the server call, which takes email first. The email is kept in a field so onPostExecute can
 * pass it to the success callback. An OK status with a null response body is reported through
 * onProfileFailed.
 */
package com.norratia.android.ui.task;

import android.os.AsyncTask;

import com.norratia.android.server.client.api.DeviceConfigClient;
import com.norratia.android.server.model.sdk.CreateProfileModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;

/**
 * Creates a profile. Execute takes username, password and email, in that order.
 */
public final class ProfileCreateTask extends AsyncTask<String, Void, GenericResponseModel<CreateProfileModel>> {

    public interface ProfileCreateListener {
        public void onProfileCreated(UserModel user, String email, String authToken);
        public void onProfileFailed(StatusModel status);
    }

    private ProfileCreateListener listener;
    /**
     * Written in doInBackground and read in onPostExecute. AsyncTask makes writes made in the
     * background step visible to onPostExecute.
     */
    private String email;

    public ProfileCreateTask(ProfileCreateListener listener) {
        this.listener = listener;
    }

    @Override
    protected final GenericResponseModel<CreateProfileModel> doInBackground(String... params) {
        final String username = params[0];
        final String password = params[1];
        email = params[2];

        // The order here differs from execute: email, then username, then password.
        return DeviceConfigClient.createProfile(email, username, password);
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<CreateProfileModel> result) {
        if (listener != null) {
            if (result != null && result.status != null && result.response != null && result.status.equals(StatusModel.ERROR_CODE_OK)) {
                // Passes the user and auth token from the response together with the email
                // from the request.
                listener.onProfileCreated(result.response.user, email, result.response.auth_token);
            } else if (result != null && result.status != null) {
                // A non-null status, OK or not, reaches this branch whenever the success check
                // fails, for example when the response body is null.
                listener.onProfileFailed(result.status);
            } else {
                listener.onProfileFailed(null);
            }
        }
    }
}
