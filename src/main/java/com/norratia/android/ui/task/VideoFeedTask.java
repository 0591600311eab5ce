/*
 * Loads one page of a video feed in the background and appends its videos to a list the caller
 * owns. The constructor fixes the feed type, user id, sort order and page token. doInBackground
 * picks the client call from the feed type. onPostExecute then runs on the UI thread, fills the
 * shared list, and tells the listener the next page token and the total.
 */
package com.norratia.android.ui.task;

import android.os.AsyncTask;

import com.norratia.android.server.client.api.AccountApi;
import com.norratia.android.server.client.api.DeviceConfigClient;
import com.norratia.android.server.data.types.SortOrder;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoFeedModel;
import com.norratia.android.server.model.sdk.VideoModel;

import java.util.List;

public final class VideoFeedTask extends AsyncTask<Void, Void, GenericResponseModel<VideoFeedModel>> {

    private FeedType feedType = FeedType.GAME;
    private String userId;
    /**
     * Public, so it can be changed after construction; doInBackground reads it when the task runs.
     */
    public SortOrder sortOrder = SortOrder.RECENT;
    private String page = null;
    /**
     * The caller's list, filled in place on the UI thread; it must be non-null whenever a
     * successful reply carries a video list.
     */
    private List<VideoModel> videos;
    private FeedLoadListener listener;

    public interface FeedLoadListener {
        void onFeedLoaded(VideoFeedTask task, String nextPage, int totalVideos);

        void onError(StatusModel error);
    }

    public VideoFeedTask(List<VideoModel> videoList, FeedLoadListener listener, FeedType feedType, String userId, SortOrder sortOrder, String page) {
        this.videos = videoList;
        this.listener = listener;
        this.feedType = feedType;
        this.userId = userId;
        this.sortOrder = sortOrder;
        this.page = page;
    }

    @Override
    protected void onPostExecute(GenericResponseModel<VideoFeedModel> result) {
        // Success needs a status, a response and the OK status together. Videos are appended
        // before the listener is called, so onFeedLoaded sees the list already grown. Example: a
        // list of 20 and a page of 10 hold 30 entries when onFeedLoaded runs, with total as the
        // server reported it.
        if (result != null && result.status != null && result.response != null && result.status.equals(StatusModel.ERROR_CODE_OK)) {
            String next_page = result.response.next_page;
            int total = result.response.total;
            // A page without a video list still counts as success and adds nothing.
            if (result.response.video_list != null) {
                for (VideoModel video : result.response.video_list) {
                    videos.add(video);
                }
            }
            if (listener != null) {
                listener.onFeedLoaded(this, next_page, total);
            }
        } else {
            if (result != null && result.status != null) {
                if (listener != null) {
                    listener.onError(result.status);
                }
            } else {
                if (listener != null) {
                    listener.onError(null);
                }
            }
        }
    }

    @Override
    protected GenericResponseModel<VideoFeedModel> doInBackground(Void... args) {
        GenericResponseModel<VideoFeedModel> result = null;
        // ACCOUNT and USER go through DeviceConfigClient and GAME through AccountApi. The user id
        // is used only for USER, and any other type leaves the result null, reported as
        // onError(null).
        switch (feedType) {
            case ACCOUNT:
                result = DeviceConfigClient.getAccountFeed(sortOrder, page);
                break;
            case USER:
                result = DeviceConfigClient.getUserFeed(userId, sortOrder, page);
                break;
            case GAME:
                result = AccountApi.getVideoFeed(sortOrder, page);
                break;
            default:

        }
        return result;
    }

    public static enum FeedType {
        GAME,
        ACCOUNT,
        USER,
    }
}
