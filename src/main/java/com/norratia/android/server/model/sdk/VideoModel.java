/*
 * Plain data holder for one listed video: its id and title, the uploader, upload time and length,
 * visibility and feature flags, view, comment and like counts, whether the current user likes it,
 * the stream address and a thumbnail. All fields are public and mutable, and they are named as the
 * server names them.
 */
package com.norratia.android.server.model.sdk;

/**
 * A video as the server lists it. upload_time is in milliseconds since the epoch, duration in
 * seconds; video_url streams the file.
 */
public class VideoModel {
    public static class Thumbnails {
        public String regular;
    }

    public String video_id;
    public String title;
    public UserModel user;
    public long upload_time;
    public double duration;
    public boolean user_private;
    public boolean voice_overlay;
    public boolean featured;
    public int view_count;
    public int comment_count;
    public int like_count;
    public boolean is_user_liking;
    public String video_url;
    /**
     * A freshly built model starts with an empty Thumbnails, so reading thumbnails.regular gives
     * null instead of failing on a null holder.
     */
    public Thumbnails thumbnails = new Thumbnails();
}
