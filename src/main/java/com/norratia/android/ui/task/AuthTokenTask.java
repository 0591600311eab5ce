/*
 * Runs a username and password sign-in request off the UI thread and turns the reply into one of
 * two listener callbacks: doInBackground makes the request, and onPostExecute sorts the result
 * into onAuthToken or onError.
 */
package com.norratia.android.ui.task;

import android.os.AsyncTask;

import com.norratia.android.server.client.api.NotificationReadApi;
import com.norratia.android.server.model.sdk.AuthTokenModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

/**
 * Exchanges a username and password for an auth token and reports the outcome on the UI thread.
 */
public final class AuthTokenTask extends AsyncTask<String, Void, GenericResponseModel<AuthTokenModel>> {
    private SignInListener listener;

    public interface SignInListener {
        void onAuthToken(AuthTokenModel model);

        void onError(StatusModel error);
    }

    public AuthTokenTask(SignInListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(GenericResponseModel<AuthTokenModel> result) {
        if (listener != null) {
            if (result != null) {
                // Success needs all three together: a response, a user inside it, and the OK
                // status. An OK reply without a user still goes to onError, carrying that OK
                // status.
                if (result.response != null && result.response.user != null && (result.status != null && result.status.equals(StatusModel.ERROR_CODE_OK))) {
                    listener.onAuthToken(result.response);
                } else {
                    listener.onError(result.status);
                }
            } else {
                listener.onError(null);
            }
        }
    }

    @Override
    protected GenericResponseModel<AuthTokenModel> doInBackground(String... args) {
        // execute must be given the username and then the password; fewer than two arguments
        // throws an out-of-bounds exception in the background.
        String username = args[0];
        String password = args[1];

        return NotificationReadApi.requestAuthToken(username, password);
    }

}
