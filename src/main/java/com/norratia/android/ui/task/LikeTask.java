/*
 * Likes or unlikes a video in the background and tells the listener on the UI thread. The
 * constructor fixes the action, and execute supplies the video id as its first argument. Success
 * calls onSuccess with no arguments. Any failure calls onFailure with the task, whose getAction
 * tells the listener which action failed.
 */
package com.norratia.android.ui.task;

import android.os.AsyncTask;

import com.norratia.android.server.client.api.SocialApi;
import com.norratia.android.server.client.api.UnlikeApi;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

public final class LikeTask extends AsyncTask<String, Void, GenericResponseModel<?>> {

    public interface LikeListener {
        public void onSuccess();
        public void onFailure(LikeTask task);
    }

    public enum LikeAction {
        LIKE,
        UNLIKE,
    }

    private LikeListener listener;
    private LikeAction action;

    public LikeTask(LikeListener listener, LikeAction action) {
        this.listener = listener;
        this.action = action;
    }

    @Override
    protected final GenericResponseModel<?> doInBackground(String... params) {
        // Only the first argument is read, so execute with no arguments throws an index error
        // here.
        final String videoId = params[0];
        GenericResponseModel<?> result = null;

        switch (action) {
        case LIKE:
            result = SocialApi.like(videoId);
            break;
        case UNLIKE:
            result = UnlikeApi.unlike(videoId);
        }

        return result;
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<?> result) {
        if (listener != null) {
            if (result != null && result.status != null && result.status.equals(StatusModel.ERROR_CODE_OK)) {
                listener.onSuccess();
            } else if (result != null) {
                // A failing status and a null result are not told apart; both pass only the task.
                listener.onFailure(this);
            } else {
                listener.onFailure(this);
            }
        }
    }

    public final LikeAction getAction() {
        return action;
    }
}
