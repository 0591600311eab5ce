/*
 * Gson writes source as the enum constant's name. UploadApi.share sends a list of these as a JSON
 * array, and UploadIntentModel carries them in its shares list.
 */
package com.norratia.android.server.model.sdk;

/**
 * One share of an uploaded video to a network, with the title and text to post and the network
 * tokens the server needs to post it.
 */
public class ShareModel {
    public enum Source { EMAIL, FACEBOOK, LINE, NICO_NICO, TWITTER, YOUTUBE, KAKAOTALK }

    public Source source;
    public String title;
    public String description;
    public String access_token;
    public String refresh_token;
}
