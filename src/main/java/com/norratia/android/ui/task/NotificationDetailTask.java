/*
 * Fetches the detail of one notification in the background and hands it to the listener on the UI
 * thread. One constructor leaves extra null; the other stores a page token in it, which is sent
 * along with the notification id. The action type is never sent to the server. It is only kept so
 * the listener can read it back with getActionType from the task passed to onDetailLoaded. Success
 * needs a non-null response body; a null result or a null status reports failure with null.
 */
package com.norratia.android.ui.task;

import android.os.AsyncTask;

import com.norratia.android.server.client.api.NotificationListApi;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.NotificationDetailModel;
import com.norratia.android.server.model.sdk.NotificationModel;
import com.norratia.android.server.model.sdk.StatusModel;

public final class NotificationDetailTask extends AsyncTask<Void, Void, GenericResponseModel<NotificationDetailModel>> {

    public interface NotificationDetailListener {
        public void onDetailLoaded(NotificationDetailTask task, NotificationDetailModel detail);
        public void onDetailFailed(StatusModel status);
    }

    private NotificationDetailListener listener;
    private String notificationId = null;
    /**
     * Null unless the four-argument constructor is used, and passed to getNotificationDetail in
     * either case.
     */
    private String extra = null;
    private NotificationModel.Action.Type actionType;

    public NotificationDetailTask(NotificationDetailListener listener, String notificationId, NotificationModel.Action.Type actionType) {
        this.listener = listener;
        this.notificationId = notificationId;
        this.actionType = actionType;
    }

    /**
     * Asks for the detail's page that the page token names.
     */
    public NotificationDetailTask(NotificationDetailListener listener, String notificationId, NotificationModel.Action.Type actionType, String page) {
        // Delegating first sets the listener, id and action type exactly as the short constructor
        // does.
        this(listener, notificationId, actionType);
        this.extra = page;
    }

    @Override
    protected final GenericResponseModel<NotificationDetailModel> doInBackground(Void... args) {
        return NotificationListApi.getNotificationDetail(notificationId, extra);
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<NotificationDetailModel> result) {
        if (result != null && result.status != null && result.response != null && result.status.equals(StatusModel.ERROR_CODE_OK)) {
            if (listener != null) {
                listener.onDetailLoaded(this, result.response);
            }
        } else if (result != null && result.status != null) {
            if (listener != null) {
                listener.onDetailFailed(result.status);
            }
        } else {
            if (listener != null) {
                listener.onDetailFailed(null);
            }
        }
    }

    public final NotificationModel.Action.Type getActionType() {
        return actionType;
    }
}
