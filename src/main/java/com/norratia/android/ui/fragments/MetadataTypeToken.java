/*
 * A Gson type token for a list of video metadata, used to read that list back with its element
 * type.
 */
package com.norratia.android.ui.fragments;

import com.google.gson.reflect.TypeToken;
import com.norratia.android.server.model.sdk.VideoMetadataModel;

import java.util.List;

/**
 * The type of a video's metadata list, for Gson to read back the list ShareFragment saved. The
 * fragment argument is ignored.
 */
final class MetadataTypeToken extends TypeToken<List<VideoMetadataModel>> {
    /**
     * Subclassing TypeToken is what captures List<VideoMetadataModel> for Gson; the constructor
     * argument is never read.
     */
    MetadataTypeToken(ShareFragment fragment) {
        // the fragment is not needed here
    }
}
