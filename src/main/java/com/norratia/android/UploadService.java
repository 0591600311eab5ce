/*
 * Background worker that handles one upload request per intent, on IntentService's worker thread,
 * one at a time. The intent's JSON is read into an UploadIntentModel. Then either a reshare call
 * or a file upload goes through UploadApi, and each step is announced through UploadObserver. A
 * result counts as success only when its status is OK and, for an upload, it carries a video id;
 * any other answer or an exception skips the later reports. uploaderDone is always the final
 * report, whatever the outcome.
 */
package com.norratia.android;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.Gson;
import com.norratia.android.core.LocalVideo;
import com.norratia.android.server.client.api.UploadApi;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UploadIntentModel;
import com.norratia.android.server.model.sdk.VideoModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the video that an UploadBuilder intent describes ("serialized"), with its voice track
 * when voice is enabled and the video has one, and reports each step to the UploadObserver
 * listeners. The shares ride along with the upload for the server to make; afterwards they are
 * handed to the listeners through shareTo for the ones made on the device. A reshare of a video
 * the server already has uploads nothing: the server is asked to share it again.
 */
public class UploadService extends IntentService {

    public UploadService() {
        super("UploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A restarted service may be handed a null intent; it is ignored with no report.
        if (intent == null) {
            return;
        }
        UploadIntentModel upload = new Gson().fromJson(intent.getStringExtra("serialized"), UploadIntentModel.class);
        if (upload == null) {
            Norratia.Logger.error("UploadService", "No upload in the intent.");
            return;
        }
        final String localId = upload.local_id;
        // Missing shares become an empty list, so the API calls and shareTo never receive null.
        List<ShareModel> shares = (upload.shares != null) ? upload.shares : new ArrayList<ShareModel>();
        boolean successful = false;
        try {
            // A reshare without a server id falls through to a full upload of the local files.
            if (upload.is_reshare && upload.server_id != null) {
                UploadObserver.uploadStarted(localId, 1);
                GenericResponseModel<VideoModel> result = UploadApi.share(upload.server_id, shares);
                if (result != null && result.status != null && result.status.equals(StatusModel.ERROR_CODE_OK)) {
                    UploadObserver.shareTo(shares, localId, upload.server_id);
                    successful = true;
                }
            } else {
                LocalVideo video = new LocalVideo(localId, upload.video_directory);
                // Voice is sent only when the request enabled it and voice.m4a exists;
                // voice_enabled true with no file sends the video alone and skips both voice
                // reports.
                File voice = (upload.voice_enabled && video.hasVoiceTrack()) ? new File(video.getVoiceUri()) : null;
                UploadObserver.uploadStarted(localId, 0);
                UploadObserver.videoUploadStarted(localId);
                if (voice != null) {
                    UploadObserver.voiceUploadStarted(localId);
                }
                GenericResponseModel<VideoModel> result = UploadApi.uploadVideo(upload, new File(video.getVideoUri()), voice,
                        new UploadApi.ProgressListener() {
                            public void onProgress(long sent, long total) {
                                // Example: 2,500,000 of 10,000,000 bytes sent reports 0.25; a
                                // total of zero or less reports 0 instead of dividing by it.
                                UploadObserver.uploadProgressed(localId, (total > 0) ? (float) sent / total : 0.0f);
                            }
                        });
                // An OK status without a video id still counts as failure, because shareTo needs
                // the id.
                if (result != null && result.status != null && result.status.equals(StatusModel.ERROR_CODE_OK)
                        && result.response != null && result.response.video_id != null) {
                    String videoId = result.response.video_id;
                    UploadObserver.receivedVideoId(localId, videoId);
                    UploadObserver.videoUploadFinished(localId);
                    if (voice != null) {
                        UploadObserver.voiceUploadFinished(localId);
                    }
                    UploadObserver.uploadFinished(localId);
                    UploadObserver.shareTo(shares, localId, videoId);
                    successful = true;
                }
            }
        } catch (Exception e) {
            Norratia.Logger.error("UploadService", "Upload of " + localId + " failed: " + e);
        }
        if (!successful) {
            Norratia.Logger.warn("UploadService", "Upload of " + localId + " did not succeed.");
        }
        UploadObserver.uploaderDone(localId, successful);
    }
}
