/*
 * Uploads a recorded video in up to three requests, and shares a video that is already uploaded.
 * Each step starts only when the one before it answered OK. The file steps report progress through
 * one listener against the combined size of both files.
 */
package com.norratia.android.server.client.api;

import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UploadIntentModel;
import com.norratia.android.server.model.sdk.VideoModel;

import java.io.File;
import java.util.List;

/**
 * The uploads UploadService makes: the video with its description, then its file and voice track,
 * and the shares of an uploaded video.
 */
public final class UploadApi {

    /**
     * sent counts bytes across both files and total is their combined size, so sent/total rises
     * from 0 to 1 just once over the whole upload.
     */
    public interface ProgressListener {
        void onProgress(long sent, long total);
    }

    /**
     * Registers the video, then sends the video file and the voice file (when not null) as raw
     * bodies. The answer is the last step's: the video with its video_id, or the failure.
     */
    public static GenericResponseModel<VideoModel> uploadVideo(UploadIntentModel upload, File video, File voice, ProgressListener listener) {
        GenericResponseModel<VideoModel> result = ServerRequest.send("POST", "/videos", upload, VideoModel.class);
        // A failed registration is returned as it stands, and no file is sent.
        if (result == null || !result.status.equals(StatusModel.ERROR_CODE_OK) || result.response == null) {
            return result;
        }
        String path = "/videos/" + ServerRequest.encode(result.response.video_id);
        // For example, a 30 MB video and a 2 MB voice track give a total of 32 MB, and the voice
        // step starts counting at 30 MB.
        long total = video.length() + (voice != null ? voice.length() : 0);
        result = ServerRequest.upload(path + "/file", video, 0, total, listener, VideoModel.class);
        // When the video file step fails, its result is returned and the voice file is not sent.
        if (voice != null && result != null && result.status.equals(StatusModel.ERROR_CODE_OK)) {
            result = ServerRequest.upload(path + "/voice", voice, video.length(), total, listener, VideoModel.class);
        }
        return result;
    }

    public static GenericResponseModel<VideoModel> share(String videoId, List<ShareModel> shares) {
        // Gson sends the list as a JSON array of share objects.
        return ServerRequest.send("POST", "/videos/" + ServerRequest.encode(videoId) + "/share", shares, VideoModel.class);
    }
}
