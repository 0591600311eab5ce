/*
 * Has two constructors: an empty one that leaves type at 0 and key and value null, and one that
 * sets all three fields.
 */
package com.norratia.android.server.model.sdk;

/**
 * One metadata entry attached to an uploaded video.
 */
public class VideoMetadataModel {
    public int type;
    public String key;
    public String value;

    public VideoMetadataModel() {
    }

    public VideoMetadataModel(int type, String key, String value) {
        this.type = type;
        this.key = key;
        this.value = value;
    }
}
