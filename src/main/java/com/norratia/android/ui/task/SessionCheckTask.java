/*
 * Asks the server to check the current session in the background and calls back on the UI thread.
 * A null status, or a status other than the OK code, is passed to onSessionCheckFailed. A null
 * result passes null. Callers must not wait for a callback after a good check, because none comes.
 */
package com.norratia.android.ui.task;

import android.os.AsyncTask;

import com.norratia.android.server.client.api.DeviceConfigClient;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

public final class SessionCheckTask extends AsyncTask<Void, Void, GenericResponseModel<?>> {

    public interface SessionCheckListener {
        public void onSessionCheckFailed(StatusModel status);
    }

    private SessionCheckListener listener;

    public SessionCheckTask(SessionCheckListener listener) {
        this.listener = listener;
    }

    @Override
    protected final GenericResponseModel<?> doInBackground(Void... params) {
        return DeviceConfigClient.checkSession();
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<?> result) {
        if (listener != null) {
            if (result != null) {
                // Success needs no callback; only failures are reported.
                if (result.status == null || !result.status.equals(StatusModel.ERROR_CODE_OK)) {
                    listener.onSessionCheckFailed(result.status);
                }
            } else {
                // checkSession returned nothing, so no status exists and null is passed.
                listener.onSessionCheckFailed(null);
            }
        }
    }
}
