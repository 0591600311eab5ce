/*
 * Deletes a video on the server in the background, using the video_id of the model given at
 * construction, and reports the result on the UI thread. Both callbacks get that same video model,
 * so the listener knows which item the result concerns. A failure also carries the response
 * status, or null when the result is missing.
 */
package com.norratia.android.ui.task;

import android.os.AsyncTask;

import com.norratia.android.server.client.api.FollowingApi;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoModel;

public final class VideoRequestTask extends AsyncTask<Void, Void, GenericResponseModel<?>> {

    public interface VideoRequestListener {
        public void onVideoSuccess(VideoModel video);
        public void onVideoFailure(VideoModel video, StatusModel status);
    }

    private VideoRequestListener listener;
    private VideoModel video;

    public VideoRequestTask(VideoRequestListener listener, VideoModel video) {
        this.listener = listener;
        this.video = video;
    }

    @Override
    protected final GenericResponseModel<?> doInBackground(Void... params) {
        // The video must be non-null, since its video_id is read here on the background thread.
        return FollowingApi.deleteVideo(video.video_id);
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<?> result) {
        if (listener != null) {
            if (result != null && result.status != null && result.status.equals(StatusModel.ERROR_CODE_OK)) {
                listener.onVideoSuccess(video);
            } else if (result != null) {
                listener.onVideoFailure(video, result.status);
            } else {
                listener.onVideoFailure(video, null);
            }
        }
    }
}
