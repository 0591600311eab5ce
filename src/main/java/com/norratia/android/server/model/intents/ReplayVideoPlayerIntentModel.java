/*
 * Holds two URI strings as public fields and has no logic of its own.
 */
package com.norratia.android.server.model.intents;

/**
 * What ReplayActivity plays, serialized into its intent: the video and the optional voice track.
 */
public class ReplayVideoPlayerIntentModel {
    public String video_uri;
    public String voice_uri;
}
