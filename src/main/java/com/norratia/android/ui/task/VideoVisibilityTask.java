/*
 * Marks one video private or public through the matching API call in the background. It reports
 * back with the task itself and the same VideoModel instance given to the constructor, and the
 * public visibility field lets the callback read which change was requested.
 */
package com.norratia.android.ui.task;

import android.os.AsyncTask;

import com.norratia.android.server.api.calls.PrivateVideoApi;
import com.norratia.android.server.api.calls.PublicVideoApi;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoModel;

public final class VideoVisibilityTask extends AsyncTask<Void, Void, GenericResponseModel<?>> {
    public Visibility visibility;
    private VideoModel video;
    private ActionCallback listener;

    public interface ActionCallback {
        void onSuccess(VideoVisibilityTask task, VideoModel video);

        void onError(VideoVisibilityTask task);
    }

    public static enum Visibility {
        PRIVATE,
        PUBLIC;
    }

    public VideoVisibilityTask(ActionCallback listener, Visibility visibility, VideoModel video) {
        this.listener = listener;
        this.visibility = visibility;
        this.video = video;
    }

    @Override
    protected void onPostExecute(GenericResponseModel<?> result) {
        if (listener != null) {
            // Only the OK status counts as success; both failure branches call onError with no
            // status, so the cause is not passed on.
            if (result != null && result.status != null && result.status.equals(StatusModel.ERROR_CODE_OK)) {
                listener.onSuccess(this, video);
            } else if (result != null) {
                listener.onError(this);
            } else {
                listener.onError(this);
            }
        }
    }

    @Override
    protected GenericResponseModel<?> doInBackground(Void... args) {
        GenericResponseModel<?> result = null;
        // Reads video.video_id, so the video must be non-null; a null visibility throws on the
        // switch.
        switch (visibility) {
            case PRIVATE:
                result = PrivateVideoApi.request(video.video_id);
                break;
            case PUBLIC:
                result = PublicVideoApi.request(video.video_id);
            default:

        }
        return result;
    }
}
