/*
 * Sends a request to the URL given as the first execute argument, in the background. onSuccess is
 * called on the UI thread when the response status equals the OK code. There is no failure
 * callback, so errors and null results produce no callback.
 */
package com.norratia.android.ui.task;

import android.os.AsyncTask;

import com.norratia.android.server.client.api.AccountApi;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

public final class StringRequestTask extends AsyncTask<String, Void, GenericResponseModel<?>> {

    public interface StringRequestListener {
        public void onSuccess();
    }

    private StringRequestListener listener;

    public StringRequestTask(StringRequestListener listener) {
        this.listener = listener;
    }

    @Override
    protected final GenericResponseModel<?> doInBackground(String... params) {
        // Only the first argument is read; any others are ignored.
        final String url = params[0];
        return AccountApi.sendRequest(url);
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<?> result) {
        // Only success is reported to the listener.
        if (listener != null) {
            if (result != null && result.status != null && result.status.equals(StatusModel.ERROR_CODE_OK)) {
                listener.onSuccess();
            }
        }
    }
}
