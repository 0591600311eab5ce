/*
 * Plain data holder grouping a header string, a user feed, a video feed, a next-page string and an
 * id.
 */
package com.norratia.android.server.model.sdk;

public class NotificationDetailModel {
    public String header_text;
    public UserFeedModel user_list;
    public VideoFeedModel video_list;
    public String next_page;
    public String id;
}
