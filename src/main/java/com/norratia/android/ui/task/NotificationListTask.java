/*
 * Loads one page of notifications for a cursor and appends them to a list the caller owns.
 * doInBackground requests the page. On success, onPostExecute appends the entries in server order
 * on the UI thread before it passes the next-page token to onPageLoaded. Failures leave the list
 * unchanged and call onFailure with the response status, or with null when the result or its
 * status is missing.
 */
package com.norratia.android.ui.task;

import android.os.AsyncTask;

import com.norratia.android.server.client.api.NotificationListApi;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.NotificationListModel;
import com.norratia.android.server.model.sdk.NotificationModel;
import com.norratia.android.server.model.sdk.StatusModel;

import java.util.List;

public final class NotificationListTask extends AsyncTask<Void, Void, GenericResponseModel<NotificationListModel>> {

    public interface NotificationListListener {
        public void onPageLoaded(String nextToken);
        public void onFailure(StatusModel status);
    }

    private NotificationListListener listener;
    /**
     * Caller-owned list that successful pages are appended to. The task never clears it, so
     * clearing is left to the caller.
     */
    private List<NotificationModel> notifications;
    /**
     * Passed unchanged to getNotifications. The nextToken from an earlier onPageLoaded can be
     * given here to continue paging.
     */
    private String cursor = null;

    public NotificationListTask(List<NotificationModel> l, NotificationListListener listener, String cursor) {
        notifications = l;
        this.listener = listener;
        this.cursor = cursor;
    }

    @Override
    protected final GenericResponseModel<NotificationListModel> doInBackground(Void... args) {
        return NotificationListApi.getNotifications(cursor);
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<NotificationListModel> result) {
        String nextToken = null;

        if (result != null && result.status != null && result.response != null && result.status.equals(StatusModel.ERROR_CODE_OK)) {
            nextToken = result.response.next_page;
                    
            // A missing notifications_list counts as an empty page, and onPageLoaded still fires.
            if (result.response.notifications_list != null) {
                for (NotificationModel n : result.response.notifications_list) {
                    notifications.add(n);
                }
            }

            if (listener != null) {
                listener.onPageLoaded(nextToken);
            }
        } else if (result != null && result.status != null) {
            if (listener != null) {
                listener.onFailure(result.status);
            }
        } else {
            if (listener != null) {
                listener.onFailure(null);
            }
        }
    }
}
