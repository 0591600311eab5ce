/*
 * Gson fills it from the sign-in answer, with field names matching the JSON keys; a missing flag
 * reads as false.
 */
package com.norratia.android.server.model.sdk;

/**
 * The answer to a sign-in: the user, the token later calls send, and whether videos uploaded
 * from this device while signed out wait to be claimed.
 */
public class AuthTokenModel {
    public UserModel user;
    public String auth_token;
    public boolean has_unclaimed_videos;
}
