/*
 * Deletes one comment on the server in the background and tells the listener on the UI thread. The
 * comment given to the constructor supplies the id for the request. It is handed back unchanged to
 * onCommentDeleted when the status equals the OK code. A failing status and a null result both end
 * in onError, without details.
 */
package com.norratia.android.ui.task;

import android.os.AsyncTask;

import com.norratia.android.server.client.api.CommentApi;
import com.norratia.android.server.model.sdk.CommentModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

public final class CommentDeleteTask extends AsyncTask<Void, Void, GenericResponseModel<?>> {

    public interface CommentDeleteListener {
        public void onCommentDeleted(CommentModel comment);
        public void onError();
    }

    private CommentDeleteListener listener;
    private CommentModel comment;

    public CommentDeleteTask(CommentDeleteListener listener, CommentModel comment) {
        this.listener = listener;
        this.comment = comment;
    }

    @Override
    protected final GenericResponseModel<?> doInBackground(Void... params) {
        // The comment must be non-null, since its id is read here on the background thread.
        final String commentId = comment.id;
        return CommentApi.deleteComment(commentId);
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<?> result) {
        if (listener != null) {
            if (result != null && result.status != null && result.status.equals(StatusModel.ERROR_CODE_OK)) {
                listener.onCommentDeleted(comment);
            } else if (result != null) {
                listener.onError();
            } else {
                listener.onError();
            }
        }
    }
}
