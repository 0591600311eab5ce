/*
 * Unfollows with a DELETE on the same follow path that DeviceConfigClient.follow POSTs to; the
 * answer carries the user.
 */
package com.norratia.android.server.client.api;

import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.UserModel;

/**
 * Stops following a user.
 */
public final class UnfollowApi {

    public static GenericResponseModel<UserModel> unfollow(String userId) {
        return ServerRequest.send("DELETE", "/users/" + ServerRequest.encode(userId) + "/follow", null, UserModel.class);
    }
}
