/*
 * The payload of AccountApi.getBadgeCount; a missing count reads as zero.
 */
package com.norratia.android.server.model.sdk;

/**
 * The number of unread notifications.
 */
public class GetBadgeCountResponseModel {
    public int count;
}
