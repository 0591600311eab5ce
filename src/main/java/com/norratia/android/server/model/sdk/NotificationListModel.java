/*
 * Filled by Gson; passing next_page back to NotificationListApi.getNotifications fetches the
 * following page.
 */
package com.norratia.android.server.model.sdk;

import java.util.List;

/**
 * One page of notifications, newest first. next_page is null on the last page.
 */
public class NotificationListModel {
    public List<NotificationModel> notifications_list;
    public String next_page;
}
