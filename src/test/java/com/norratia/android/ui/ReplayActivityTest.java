/*
 * Runs a replay from the share screen's thumbnail through playback to its automatic close. The
 * test stores a recording with a voice file, turns voice overlay on, checks the intent that
 * NorratiaActivity starts, and then builds ReplayActivity from that same intent. Before the build
 * it registers ShadowMediaPlayer durations for both files. The test hands the TextureView a
 * surface itself and then moves the main looper's clock forward to find the moment the activity
 * finishes.
 */
package com.norratia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;

import com.norratia.android.Norratia;
import com.norratia.android.SdkState;
import com.norratia.android.SdkTestBase;
import com.norratia.android.core.LocalVideo;
import com.norratia.android.ui.fragments.ShareFragmentTest;
import com.norratia.android.ui.views.MediaControllerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

public class ReplayActivityTest extends SdkTestBase {
    @Test
    public void thumbnailOpensReplayThatPlaysVideoWithVoiceAndClosesAtTheEnd() throws Exception {
        LocalVideo video = ShareFragmentTest.recording("rec", true);
        // Gives the voice file three bytes of content at the path the recording reports.
        Files.write(new File(video.getVoiceUri()).toPath(), new byte[] {1, 2, 3});
        SdkState.setVoiceOverlaySupported(true);
        SdkState.setVoiceOverlayEnabled(true);
        Norratia.setVideoToShare(video);
        NorratiaActivity main = open(NorratiaActivity.DEFAULT_MODE);
        find(main.getWindow().getDecorView(), "thumbnailButton").performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ReplayActivity.class.getName(), intent.getComponent().getClassName());
        // The serialized extra must carry the voice file's path as well as the video's.
        assertTrue(intent.getStringExtra("serialized").contains(video.getVoiceUri()));

        // Durations are registered before the activity is built, because they must be known before
        // the players are prepared; the video lasts 1000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getVideoUri()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A voice track shorter than the video: the replay plays on to the video's end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getVoiceUri()), new ShadowMediaPlayer.MediaInfo(400, 0));
        ActivityController<ReplayActivity> replay = Robolectric.buildActivity(ReplayActivity.class, intent).setup();
        idle();
        // The platform gives the texture view its surface when it first draws it with hardware,
        // which Robolectric does not do.
        ViewGroup frame = find(replay.get().getWindow().getDecorView(), "videoSurfaceContainer");
        // Child 0 of the container is the texture view, and child 1 is the controller checked
        // below.
        TextureView view = (TextureView) frame.getChildAt(0);
        SurfaceTexture surface = new SurfaceTexture(0);
        view.setSurfaceTexture(surface);
        // setSurfaceTexture is not enough on its own, so the listener is called by hand with a
        // 320x180 size.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 320, 180);
        idle();

        assertTrue(((MediaControllerView) frame.getChildAt(1)).isShowing());
        awaitEvents("{replay2:1}");
        // At 500 ms the 400 ms voice track has ended but the 1000 ms video has not, so the
        // activity is still open; 600 ms more, 1100 ms in all, passes the video's end and the
        // activity finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(replay.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(replay.get().isFinishing());
        replay.pause().stop().destroy();
        // Back closes a replay too.
        ActivityController<ReplayActivity> again = Robolectric.buildActivity(ReplayActivity.class, intent).setup();
        // A replay that was never given a surface still finishes on back.
        again.get().onBackPressed();
        assertTrue(again.get().isFinishing());
    }
}
