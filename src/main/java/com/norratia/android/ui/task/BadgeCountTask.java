/*
 * Fetches the badge count in the background and reports it on the UI thread. onCountLoaded runs
 * only when the result, its response and its status are all non-null and the status equals the OK
 * code. Every other case, including a null result, calls onFailure, which carries no status.
 */
package com.norratia.android.ui.task;

import android.os.AsyncTask;

import com.norratia.android.server.client.api.AccountApi;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.GetBadgeCountResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

public final class BadgeCountTask extends AsyncTask<Void, Void, GenericResponseModel<GetBadgeCountResponseModel>> {

    public interface BadgeCountListener {
        public void onCountLoaded(int count);
        public void onFailure();
    }

    private BadgeCountListener listener;

    public BadgeCountTask(BadgeCountListener listener) {
        this.listener = listener;
    }

    @Override
    protected final GenericResponseModel<GetBadgeCountResponseModel> doInBackground(Void... args) {
        return AccountApi.getBadgeCount();
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<GetBadgeCountResponseModel> result) {
        if (listener != null) {
            if (result != null) {
                if (result.response != null && result.status != null && result.status.equals(StatusModel.ERROR_CODE_OK)) {
                    // A missing response body counts as a failure, so the count passed here is
                    // always read from a present response.
                    listener.onCountLoaded(result.response.count);
                } else {
                    listener.onFailure();
                }
            } else {
                listener.onFailure();
            }
        }
    }
}
