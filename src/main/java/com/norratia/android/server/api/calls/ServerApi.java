/*
 * Records one view of a video with a body-less POST to its view path; the answer carries the
 * video, or is null when ServerRequest fails.
 */
package com.norratia.android.server.api.calls;

import com.norratia.android.server.client.api.ServerRequest;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.VideoModel;

/**
 * Counts one view of a video.
 */
public final class ServerApi {

    public static GenericResponseModel<VideoModel> request(String videoId) {
        return ServerRequest.send("POST", "/videos/" + videoId + "/view", null, VideoModel.class);
    }
}
