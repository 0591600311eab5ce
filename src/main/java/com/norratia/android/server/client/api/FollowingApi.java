/*
 * Holds two separate calls over ServerRequest. One is a paged list of the users someone follows,
 * where a null page asks for the first page. The other is a DELETE of a video by encoded id, whose
 * answer carries only a status.
 */
package com.norratia.android.server.client.api;

import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.UserFeedModel;

/**
 * The users a user follows, and deleting one of the signed-in user's videos.
 */
public final class FollowingApi {

    public static GenericResponseModel<UserFeedModel> getFollowing(String userId, String page) {
        return ServerRequest.get("/users/" + ServerRequest.encode(userId) + "/following"
                + (page != null ? "?page=" + ServerRequest.encode(page) : ""), UserFeedModel.class);
    }

    public static GenericResponseModel<Object> deleteVideo(String videoId) {
        return ServerRequest.send("DELETE", "/videos/" + ServerRequest.encode(videoId), null, Object.class);
    }
}
