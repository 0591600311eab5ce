/*
 * Reads notifications through ServerRequest GETs. Both calls page by the next_page token of the
 * previous answer, or start at the first page when it is null. The detail call adds the same page
 * parameter to the notification's own path, with the id encoded as a path segment.
 */
package com.norratia.android.server.client.api;

import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.NotificationDetailModel;
import com.norratia.android.server.model.sdk.NotificationListModel;

/**
 * The signed-in user's notifications, page by page, and the detail behind one of them.
 */
public final class NotificationListApi {

    public static GenericResponseModel<NotificationListModel> getNotifications(String page) {
        return ServerRequest.get("/notifications" + (page != null ? "?page=" + ServerRequest.encode(page) : ""), NotificationListModel.class);
    }

    public static GenericResponseModel<NotificationDetailModel> getNotificationDetail(String notificationId, String page) {
        return ServerRequest.get("/notifications/" + ServerRequest.encode(notificationId)
                + (page != null ? "?page=" + ServerRequest.encode(page) : ""), NotificationDetailModel.class);
    }
}
