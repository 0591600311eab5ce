/*
 * Shows the calls a game makes to share a recording: point SdkState at a server, fill the four
 * sign-in providers' static keys and OAuth URLs, initialise the SDK, hand over the recording and
 * start NorratiaActivity in its default mode. The steps run in this order, so init and the screens
 * find the URL and provider settings already set.
 */
package com.norratia.android.example;

import android.app.Activity;
import android.content.Intent;

import com.norratia.android.Norratia;
import com.norratia.android.SdkState;
import com.norratia.android.core.LocalVideo;
import com.norratia.android.share.FacebookProvider;
import com.norratia.android.share.NicoNicoProvider;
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
        // Chained assignment gives all four providers the same value; HostGameTest checks that
        // this key reaches each login URL as client_id.
        FacebookProvider.apiKey = NicoNicoProvider.apiKey = TwitterShare.Provider.apiKey = YouTubeShare.Provider.apiKey = "example-network-key";
        FacebookProvider.apiSecret = NicoNicoProvider.apiSecret = TwitterShare.Provider.apiSecret = YouTubeShare.Provider.apiSecret = "example-network-secret";
        FacebookProvider.authorizeUrl = NicoNicoProvider.authorizeUrl = TwitterShare.Provider.authorizeUrl = YouTubeShare.Provider.authorizeUrl = serverUrl + "/oauth/authorize";
        FacebookProvider.accessTokenUrl = NicoNicoProvider.accessTokenUrl = TwitterShare.Provider.accessTokenUrl = YouTubeShare.Provider.accessTokenUrl = serverUrl + "/oauth/token";
        Norratia.init(game, "example-key", "example-secret", "Example Game");
        LocalVideo recording = new LocalVideo("recording-1", videoDirectory);
        recording.ready = true;
        Norratia.setVideoToShare(recording);
        // The mode travels in the extra named mode, the same one SdkTestBase.open sets.
        game.startActivity(new Intent(game, NorratiaActivity.class).putExtra("mode", NorratiaActivity.DEFAULT_MODE));
    }
}
