/*
 * Fetches one user with a GET on the encoded id or username. The answer is the server's envelope,
 * or null on failure.
 */
package com.norratia.android.server.client.api;

import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.UserModel;

/**
 * Looks a user up by id or username.
 */
public final class UserLookupApi {

    public static GenericResponseModel<UserModel> getUser(String user) {
        return ServerRequest.get("/users/" + ServerRequest.encode(user), UserModel.class);
    }
}
