/*
 * Wraps ServerRequest for account creation, field checks, the session, follows, video feeds and
 * device configuration. Every call carries the auth token, developer key and device id that
 * ServerRequest attaches, so the answers depend on the signed-in state. The feed calls share
 * AccountApi.feedQuery for their sort and page query.
 */
package com.norratia.android.server.client.api;

import com.norratia.android.Norratia;
import com.norratia.android.server.data.types.FieldType;
import com.norratia.android.server.data.types.SortOrder;
import com.norratia.android.server.model.sdk.CreateProfileModel;
import com.norratia.android.server.model.sdk.DeviceInfoBuilderModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.model.sdk.VideoFeedModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Profile creation and checks, the session, follows, account and user feeds, and this device's
 * configuration.
 */
public final class DeviceConfigClient {

    public static GenericResponseModel<CreateProfileModel> createProfile(String email, String username, String password) {
        // Gson writes these three entries as one JSON object; HashMap order does not change the
        // JSON keys.
        Map<String, String> body = new HashMap<String, String>();
        body.put("username", username);
        body.put("password", password);
        body.put("email", email);
        return ServerRequest.send("POST", "/account/create", body, CreateProfileModel.class);
    }

    /**
     * Asks whether the value is acceptable for the field; an acceptable one is answered OK
     * without a response.
     */
    public static GenericResponseModel<Object> submitField(FieldType field, String value) {
        Map<String, String> body = new HashMap<String, String>();
        // The enum constant's name is sent as the field value, for example EMAIL.
        body.put("field", field.name());
        body.put("value", value);
        return ServerRequest.send("POST", "/account/check", body, Object.class);
    }

    public static GenericResponseModel<UserModel> checkSession() {
        return ServerRequest.get("/account/session", UserModel.class);
    }

    public static GenericResponseModel<UserModel> follow(String userId) {
        // The id is encoded as one path segment, so a slash or space in it cannot change the path.
        return ServerRequest.send("POST", "/users/" + ServerRequest.encode(userId) + "/follow", null, UserModel.class);
    }

    /**
     * The signed-in user's own videos, private ones included.
     */
    public static GenericResponseModel<VideoFeedModel> getAccountFeed(SortOrder sortOrder, String page) {
        return ServerRequest.get(AccountApi.feedQuery("/account/videos", sortOrder, page), VideoFeedModel.class);
    }

    public static GenericResponseModel<VideoFeedModel> getUserFeed(String userId, SortOrder sortOrder, String page) {
        // For example, user "a b" with a null sort and no page gives
        // "/users/a%20b/videos?sort=RECENT".
        return ServerRequest.get(AccountApi.feedQuery("/users/" + ServerRequest.encode(userId) + "/videos", sortOrder, page), VideoFeedModel.class);
    }

    /**
     * The configuration the server holds for this device, or null when it cannot be had.
     */
    public static DeviceInfoBuilderModel requestDeviceInfo() {
        // Device and board are encoded as query values.
        GenericResponseModel<DeviceInfoBuilderModel> result = ServerRequest.get("/device/config?device="
                + ServerRequest.encode(Norratia.getDevice()) + "&board=" + ServerRequest.encode(Norratia.getBoard()), DeviceInfoBuilderModel.class);
        // ServerRequest never returns a result whose status is null, so only the null check is
        // needed. StatusModel.equals accepts the Integer constant, so code 0 gives the payload and
        // any other code, such as 1002, gives null.
        return result != null && result.status.equals(StatusModel.ERROR_CODE_OK) ? result.response : null;
    }
}
