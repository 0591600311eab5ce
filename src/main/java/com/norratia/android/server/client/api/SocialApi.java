/*
 * Holds two calls over ServerRequest. One is a paged GET of the users who follow someone, starting
 * at the first page when page is null. The other is a body-less POST that likes a video and
 * answers with the updated video.
 */
package com.norratia.android.server.client.api;

import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.UserFeedModel;
import com.norratia.android.server.model.sdk.VideoModel;

/**
 * A user's followers, and liking a video.
 */
public final class SocialApi {

    public static GenericResponseModel<UserFeedModel> getFollowers(String userId, String page) {
        return ServerRequest.get("/users/" + ServerRequest.encode(userId) + "/followers"
                + (page != null ? "?page=" + ServerRequest.encode(page) : ""), UserFeedModel.class);
    }

    public static GenericResponseModel<VideoModel> like(String videoId) {
        return ServerRequest.send("POST", "/videos/" + ServerRequest.encode(videoId) + "/like", null, VideoModel.class);
    }
}
