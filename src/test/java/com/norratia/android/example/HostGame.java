package com.norratia.android.example;

import android.app.Activity;
import android.content.Intent;

import com.norratia.a.a.a.a.KC_d;
import com.norratia.a.a.a.a.KC_f;
import com.norratia.android.Norratia;
import com.norratia.android.SdkState;
import com.norratia.android.core.LocalVideo;
import com.norratia.android.share.TwitterShare;
import com.norratia.android.share.YouTubeShare;
import com.norratia.android.ui.NorratiaActivity;

/**
 * The game's part, and no more: it sets up the SDK and the sign-in providers' settings (here the
 * API stand-in's /oauth pages), hands it the video it recorded (a directory holding video.mp4 and
 * thumbnail.jpg) and opens the SDK's screens on the Share tab.
 */
public final class HostGame {
    private HostGame() {
    }

    public static void shareRecording(Activity game, String serverUrl, String videoDirectory) {
        SdkState.setServerUrl(serverUrl);
        KC_d.a = KC_f.a = TwitterShare.Provider.apiKey = YouTubeShare.Provider.apiKey = "example-network-key";
        KC_d.b = KC_f.b = TwitterShare.Provider.apiSecret = YouTubeShare.Provider.apiSecret = "example-network-secret";
        KC_d.authorizeUrl = KC_f.authorizeUrl = TwitterShare.Provider.authorizeUrl = YouTubeShare.Provider.authorizeUrl = serverUrl + "/oauth/authorize";
        KC_d.accessTokenUrl = KC_f.accessTokenUrl = TwitterShare.Provider.accessTokenUrl = YouTubeShare.Provider.accessTokenUrl = serverUrl + "/oauth/token";
        Norratia.init(game, "example-key", "example-secret", "Example Game");
        LocalVideo recording = new LocalVideo("recording-1", videoDirectory);
        recording.ready = true;
        Norratia.setVideoToShare(recording);
        game.startActivity(new Intent(game, NorratiaActivity.class).putExtra("mode", NorratiaActivity.DEFAULT_MODE));
    }
}
