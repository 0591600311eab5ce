/*
 * Sends a body-less POST to the video's private path and returns the server's envelope with the
 * updated video, or null when ServerRequest fails.
 */
package com.norratia.android.server.api.calls;

import com.norratia.android.server.client.api.ServerRequest;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.VideoModel;

/**
 * Makes one of the signed-in user's videos private.
 */
public final class PrivateVideoApi {

    public static GenericResponseModel<VideoModel> request(String videoId) {
        return ServerRequest.send("POST", "/videos/" + videoId + "/private", null, VideoModel.class);
    }
}
