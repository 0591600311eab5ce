/*
 * Plain data holder for one recorded video, whose public fields the SDK reads and writes directly.
 * File paths are derived from the directory and fixed names on every call, and hasVoiceTrack
 * checks the disk each time, so a voice file added or removed later is seen. Metadata entries are
 * appended through addMetadata.
 */
package com.norratia.android.core;

import com.norratia.android.server.model.sdk.VideoMetadataModel;

import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A video recorded on this device, kept in its own directory: the video as "video.mp4", its
 * thumbnail as "thumbnail.jpg" and, when the player spoke over it, the voice track as
 * "voice.m4a". The local id names it until the server gives it a video id (serverId).
 */
public class LocalVideo {
    private static final String VIDEO_FILE = "video.mp4";
    private static final String THUMBNAIL_FILE = "thumbnail.jpg";
    private static final String VOICE_FILE = "voice.m4a";

    public String localId;
    /**
     * All file paths below are built from this directory; the constructor does not check that it
     * exists.
     */
    public String directoryPath;
    /** Set once the recording is complete and can be shared. */
    public boolean ready = false;
    public boolean successfullyUploaded = false;
    public String title;
    public List<VideoMetadataModel> metadata = new ArrayList<VideoMetadataModel>();
    /** In seconds. */
    public double duration;
    public String serverId;
    public String videoHash;
    public boolean tampered = false;

    public LocalVideo(String localId, String directoryPath) {
        this.localId = localId;
        this.directoryPath = directoryPath;
    }

    public String getVideoUri() {
        return new File(directoryPath, VIDEO_FILE).getAbsolutePath();
    }

    public String getVoiceUri() {
        return new File(directoryPath, VOICE_FILE).getAbsolutePath();
    }

    public String getThumbnailPath() {
        return new File(directoryPath, THUMBNAIL_FILE).getAbsolutePath();
    }

    public boolean hasVoiceTrack() {
        // isFile is false both for a missing path and for a directory of that name.
        return new File(getVoiceUri()).isFile();
    }

    /**
     * Adds an entry of the given type; the key is a JSON name and may not be null.
     */
    public void addMetadata(int type, String key, String value) throws JSONException {
        if (key == null) {
            throw new JSONException("Null metadata key.");
        }
        // The public field may have been set to null from outside, so the list is recreated before
        // adding.
        if (metadata == null) {
            metadata = new ArrayList<VideoMetadataModel>();
        }
        // Duplicate keys are not checked; entries stay in the order they were added.
        metadata.add(new VideoMetadataModel(type, key, value));
    }
}
