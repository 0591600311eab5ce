/*
 * A plain holder of the upload request. UploadApi.uploadVideo posts the whole object as the JSON
 * body when it registers a video, so every field, shares and metadata included, goes to the
 * server.
 */
package com.norratia.android.server.model.sdk;

import java.util.List;

/**
 * What UploadService is asked to upload, serialized into its intent by UploadBuilder.
 */
public class UploadIntentModel {
    public String user_title;
    public boolean voice_enabled;
    public List<ShareModel> shares;
    public List<VideoMetadataModel> metadata;
    public String video_directory;
    public String local_id;
    public String server_id;
    public boolean is_reshare;
    public String video_hash;
    public boolean tampered;
}
