/*
 * Marks one notification as read on the server in the background and reports back on the UI
 * thread. The notification given to the constructor supplies the id and is kept for
 * getNotification. That way onSuccess, which receives only the task, can still find the
 * notification that was marked. Failures go to onReadFailed with the response status, or with null
 * when the result itself is null.
 */
package com.norratia.android.ui.task;

import android.os.AsyncTask;

import com.norratia.android.server.client.api.NotificationReadApi;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.NotificationModel;
import com.norratia.android.server.model.sdk.StatusModel;

public final class NotificationReadTask extends AsyncTask<Void, Void, GenericResponseModel<?>> {

    public interface NotificationReadListener {
        public void onSuccess(NotificationReadTask task);
        public void onReadFailed(StatusModel status);
    }

    private NotificationReadListener listener;
    private NotificationModel notification;

    public NotificationReadTask(NotificationReadListener listener, NotificationModel notification) {
        this.listener = listener;
        this.notification = notification;
    }

    @Override
    protected final GenericResponseModel<?> doInBackground(Void... params) {
        // The notification must be non-null, since its id is read here on the background thread.
        return NotificationReadApi.markRead(notification.id);
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<?> result) {
        if (listener != null) {
            if (result != null && result.status != null && result.status.equals(StatusModel.ERROR_CODE_OK)) {
                listener.onSuccess(this);
            } else if (result != null) {
                listener.onReadFailed(result.status);
            } else {
                listener.onReadFailed(null);
            }
        }
    }

    public final NotificationModel getNotification() {
        return notification;
    }
}
