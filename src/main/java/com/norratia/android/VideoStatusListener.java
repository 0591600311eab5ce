/*
 * Callback pair for the video offered for sharing; Norratia.setVideoToShare is what sets off the
 * UploadCenter calls.
 */
package com.norratia.android;

import com.norratia.android.core.LocalVideo;

/**
 * Told by UploadCenter when the video being prepared for sharing is ready or has failed.
 */
public interface VideoStatusListener {
    void localVideoReady(LocalVideo video);

    void localVideoFailed(LocalVideo video);
}
