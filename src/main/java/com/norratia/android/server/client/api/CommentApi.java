/*
 * Builds comment paths with encoded ids and hands them to ServerRequest. A null page asks for the
 * first page; later pages pass the next_page token from CommentFeedModel.
 */
package com.norratia.android.server.client.api;

import com.norratia.android.server.model.sdk.CommentFeedModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;

/**
 * A video's comments, page by page, and deleting a comment.
 */
public final class CommentApi {

    public static GenericResponseModel<CommentFeedModel> getComments(String videoId, String page) {
        return ServerRequest.get("/videos/" + ServerRequest.encode(videoId) + "/comments"
                + (page != null ? "?page=" + ServerRequest.encode(page) : ""), CommentFeedModel.class);
    }

    /**
     * The response type is Object, so callers look only at the status.
     */
    public static GenericResponseModel<Object> deleteComment(String commentId) {
        return ServerRequest.send("DELETE", "/comments/" + ServerRequest.encode(commentId), null, Object.class);
    }
}
