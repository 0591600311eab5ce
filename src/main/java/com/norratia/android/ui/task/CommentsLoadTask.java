/*
 * Loads one page of comments for a target and appends them to a list the caller owns. The
 * constructor takes that list, the target id and a page cursor, and doInBackground requests the
 * page for that cursor. On a successful response, the comments are appended in server order before
 * onPageLoaded gets the next-page token and the total, so the listener sees the list already
 * grown. Any other outcome calls onError and leaves the list unchanged.
 */
package com.norratia.android.ui.task;

import android.os.AsyncTask;

import com.norratia.android.server.client.api.CommentApi;
import com.norratia.android.server.model.sdk.CommentFeedModel;
import com.norratia.android.server.model.sdk.CommentModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

import java.util.List;

public final class CommentsLoadTask extends AsyncTask<Void, Void, GenericResponseModel<CommentFeedModel>> {

    public interface CommentsLoadListener {
        public void onPageLoaded(String nextToken, int totalComments);
        public void onError();
    }

    private CommentsLoadListener listener;
    /**
     * Shared with the caller and added to only in onPostExecute, which runs on the UI thread.
     */
    private List<CommentModel> comments;
    private String targetId;
    /**
     * Passed as is to getComments. A caller can feed back the nextToken from an earlier
     * onPageLoaded to get the following page.
     */
    private String cursor = null;

    public CommentsLoadTask(List<CommentModel> l, CommentsLoadListener listener, String targetId, String cursor) {
        comments = l;
        this.listener = listener;
        this.targetId = targetId;
        this.cursor = cursor;
    }

    @Override
    protected final GenericResponseModel<CommentFeedModel> doInBackground(Void... arg0) {
        return CommentApi.getComments(targetId, cursor);
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<CommentFeedModel> result) {
        String nextToken = null;

        if (result != null && result.status != null && result.response != null && result.status.equals(StatusModel.ERROR_CODE_OK)) {
            nextToken = result.response.next_page;
            int totalComments = result.response.total;
                    
            // A missing comment_list is treated as an empty page, and onPageLoaded still fires.
            if (result.response.comment_list != null) {
                for (CommentModel comment : result.response.comment_list) {
                    comments.add(comment);
                }
            }

            if (listener != null) {
                listener.onPageLoaded(nextToken, totalComments);
            }
        } else if (result != null && result.status != null) {
            if (listener != null) {
                listener.onError();
            }
        } else {
            if (listener != null) {
                listener.onError();
            }
        }
    }
}
