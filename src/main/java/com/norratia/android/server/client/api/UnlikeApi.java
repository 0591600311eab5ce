/*
 * Removes a like with a DELETE on the path that SocialApi.like POSTs to; the answer carries the
 * updated video.
 */
package com.norratia.android.server.client.api;

import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.VideoModel;

/**
 * Takes back a like.
 */
public final class UnlikeApi {

    public static GenericResponseModel<VideoModel> unlike(String videoId) {
        return ServerRequest.send("DELETE", "/videos/" + ServerRequest.encode(videoId) + "/like", null, VideoModel.class);
    }
}
