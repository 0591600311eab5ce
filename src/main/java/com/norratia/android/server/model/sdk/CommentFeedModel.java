/*
 * Filled by Gson; passing next_page back to CommentApi.getComments fetches the following page.
 */
package com.norratia.android.server.model.sdk;

import java.util.List;

/**
 * One page of a video's comments and their total count. next_page is null on the last page.
 */
public class CommentFeedModel {
    public List<CommentModel> comment_list;
    public String next_page;
    public int total;
}
