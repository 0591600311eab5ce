/*
 * Changes the signed-in user's profile through ServerRequest POSTs. A password change sends the
 * old and new values together as one JSON object, and the tagline goes as a single value. Logout
 * sends no body and depends on the auth token header that ServerRequest adds.
 */
package com.norratia.android.server.client.api;

import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.UserModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Password and tagline changes, and signing out on the server.
 */
public final class ProfileApi {

    public static GenericResponseModel<UserModel> changePassword(String oldPassword, String newPassword) {
        Map<String, String> body = new HashMap<String, String>();
        body.put("old_value", oldPassword);
        body.put("new_value", newPassword);
        return ServerRequest.send("POST", "/account/password", body, UserModel.class);
    }

    public static GenericResponseModel<UserModel> updateTagline(String tagline) {
        Map<String, String> body = new HashMap<String, String>();
        body.put("value", tagline);
        return ServerRequest.send("POST", "/account/tagline", body, UserModel.class);
    }

    /**
     * Ends the stored token's session on the server.
     */
    public static GenericResponseModel<Object> logout() {
        // The response type is Object, so only the status tells whether the session ended.
        return ServerRequest.send("POST", "/account/logout", null, Object.class);
    }
}
