/*
 * The payload of DeviceConfigClient.createProfile, which Gson fills by the JSON keys.
 */
package com.norratia.android.server.model.sdk;

/**
 * The answer to a profile creation: the new user and its auth token.
 */
public class CreateProfileModel {
    public UserModel user;
    public String auth_token;
}
