/*
 * Wraps the account calls around ServerRequest, and each returns the server's envelope or null.
 * feedQuery builds the sort and page query for video feeds, and DeviceConfigClient uses it for the
 * account and user feeds too.
 */
package com.norratia.android.server.client.api;

import com.norratia.android.server.data.types.SortOrder;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.GetBadgeCountResponseModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.model.sdk.VideoFeedModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Account calls: e-mail change, badge count, the game's video feed and plain requests.
 */
public final class AccountApi {

    public static GenericResponseModel<UserModel> changeEmail(String oldEmail, String newEmail) {
        // Gson writes this map as a JSON object with the keys old_value and new_value.
        Map<String, String> body = new HashMap<String, String>();
        body.put("old_value", oldEmail);
        body.put("new_value", newEmail);
        return ServerRequest.send("POST", "/account/email", body, UserModel.class);
    }

    public static GenericResponseModel<GetBadgeCountResponseModel> getBadgeCount() {
        return ServerRequest.get("/account/badge", GetBadgeCountResponseModel.class);
    }

    /**
     * The public videos of the game the developer key names, one page from the page token on.
     */
    public static GenericResponseModel<VideoFeedModel> getVideoFeed(SortOrder sortOrder, String page) {
        return ServerRequest.get(feedQuery("/videos", sortOrder, page), VideoFeedModel.class);
    }

    /**
     * A GET of the given URL, absolute or a path on the API server.
     */
    public static GenericResponseModel<Object> sendRequest(String url) {
        // An absolute URL skips the API server address, but the auth, key and device headers are
        // still sent.
        return ServerRequest.get(url, Object.class);
    }

    /**
     * A null sort falls back to RECENT, and a null page leaves the page parameter out. For
     * example, a null sort with page "p 2" gives "/videos?sort=RECENT&page=p%202".
     */
    static String feedQuery(String path, SortOrder sortOrder, String page) {
        return path + "?sort=" + (sortOrder != null ? sortOrder.name() : SortOrder.RECENT.name())
                + (page != null ? "&page=" + ServerRequest.encode(page) : "");
    }
}
