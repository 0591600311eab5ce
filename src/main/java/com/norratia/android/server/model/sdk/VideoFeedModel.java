/*
 * The payload of every video feed call; passing next_page back as page fetches the following page.
 */
package com.norratia.android.server.model.sdk;

import java.util.List;

/**
 * One page of videos and the size of the whole feed. next_page is null on the last page.
 */
public class VideoFeedModel {
    public List<VideoModel> video_list;
    public String next_page;
    public int total;
}
