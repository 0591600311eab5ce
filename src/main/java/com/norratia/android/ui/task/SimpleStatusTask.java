/*
 * Sends one string argument through ServerApi.request in the background and reports to a Callback
 * either success or the failing status.
 */
package com.norratia.android.ui.task;

import android.os.AsyncTask;

import com.norratia.android.server.api.calls.ServerApi;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

public final class SimpleStatusTask extends AsyncTask<String, Void, GenericResponseModel<?>> {
    private Callback listener;

    public interface Callback {
        void onSuccess();

        void onError(StatusModel error);
    }

    public SimpleStatusTask(Callback listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(GenericResponseModel<?> result) {
        if (listener != null) {
            // Success is decided by the OK status alone, whatever the response holds; a result
            // without a status reaches onError(null), as does a null result.
            if (result != null && result.status != null && result.status.equals(StatusModel.ERROR_CODE_OK)) {
                listener.onSuccess();
            } else if (result != null) {
                listener.onError(result.status);
            } else {
                listener.onError(null);
            }
        }
    }

    @Override
    protected GenericResponseModel<?> doInBackground(String... args) {
        String videoId = args[0];
        return ServerApi.request(videoId);
    }

}
