/*
 * Callback contract for upload reports, implemented by share screens through
 * ShareEvents.ShareListener. A failed upload stops the sequence early and ends with uploaderDone
 * false, so uploaderDone is the only call an implementation can count on. The voice calls come
 * only when a voice track is uploaded, and a reshare goes straight from uploadStarted to shareTo.
 */
package com.norratia.android;

import com.norratia.android.server.model.sdk.ShareModel;

import java.util.List;

/**
 * Told by UploadService, through UploadObserver and on the main thread, how an upload goes. Every
 * call names the local id of the video. In order: uploadStarted (flags 0 for an upload, 1 for a
 * reshare, which uploads nothing), videoUploadStarted and voiceUploadStarted, uploadProgressed
 * (0 to 1), receivedVideoId, videoUploadFinished and voiceUploadFinished, uploadFinished, shareTo
 * with the shares to make on the device, and last uploaderDone.
 */
public interface UploadStatusListener {
    void uploadStarted(String localId, int flags);

    void videoUploadStarted(String localId);

    void voiceUploadStarted(String localId);

    void uploadProgressed(String localId, float progress);

    void receivedVideoId(String localId, String videoId);

    void videoUploadFinished(String localId);

    void voiceUploadFinished(String localId);

    void uploadFinished(String localId);

    void shareTo(List<ShareModel> shares, String localId, String videoId);

    void uploaderDone(String localId, boolean successful);
}
