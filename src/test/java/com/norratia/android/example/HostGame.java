package com.norratia.android.example;

import android.app.Activity;
import android.content.Intent;

import com.norratia.android.Norratia;
import com.norratia.android.SdkState;
import com.norratia.android.core.LocalVideo;
import com.norratia.android.ui.NorratiaActivity;

/**
 * The game's part, and no more: it sets up the SDK, hands it the video it recorded (a directory
 * holding video.mp4 and thumbnail.jpg) and opens the SDK's screens on the Share tab.
 */
public final class HostGame {
    private HostGame() {
    }

    public static void shareRecording(Activity game, String serverUrl, String videoDirectory) {
        SdkState.setServerUrl(serverUrl);
        Norratia.init(game, "example-key", "example-secret", "Example Game");
        LocalVideo recording = new LocalVideo("recording-1", videoDirectory);
        recording.ready = true;
        Norratia.setVideoToShare(recording);
        game.startActivity(new Intent(game, NorratiaActivity.class).putExtra("mode", NorratiaActivity.DEFAULT_MODE));
    }
}
