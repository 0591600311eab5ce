/*
 * Pairs the sign-in call with a body-less POST that marks one notification read. Sign-in posts the
 * username and password as a JSON object and gets back the user and auth token. Both calls return
 * the server's envelope, or null when ServerRequest fails.
 */
package com.norratia.android.server.client.api;

import com.norratia.android.server.model.sdk.AuthTokenModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.NotificationModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in with username and password, and marking a notification read.
 */
public final class NotificationReadApi {

    public static GenericResponseModel<AuthTokenModel> requestAuthToken(String username, String password) {
        Map<String, String> body = new HashMap<String, String>();
        body.put("username", username);
        body.put("password", password);
        // Sign-in is sent like any other request, so a token still stored from an earlier session
        // goes along in its header.
        return ServerRequest.send("POST", "/account/signin", body, AuthTokenModel.class);
    }

    public static GenericResponseModel<NotificationModel> markRead(String notificationId) {
        return ServerRequest.send("POST", "/notifications/" + ServerRequest.encode(notificationId) + "/read", null, NotificationModel.class);
    }
}
