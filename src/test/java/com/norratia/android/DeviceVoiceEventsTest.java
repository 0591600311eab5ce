package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norratia.android.core.LocalVideo;
import com.norratia.android.server.client.api.ServerRequest;
import com.norratia.android.server.model.sdk.DeviceInfoBuilderModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.ui.ReplayActivity;
import com.norratia.android.ui.task.SimpleStatusTask;
import com.norratia.android.ui.task.StringRequestTask;
import com.norratia.android.upload.UploadBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import sdk.shared.res.util.ResourceLookup;

/** Issue 10: device configuration, the voice overlay flags on their screens, view and replay events, the public tasks. */
public class DeviceVoiceEventsTest extends SdkTestBase {
    private File cache;

    /** The configuration run that Norratia.init started ends first, so it applies nothing mid-test. */
    @Before
    public void settle() throws InterruptedException {
        for (int quiet = 0; quiet < 5; quiet++) {
            Thread.sleep(20);
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement e : t.getValue()) {
                    if (e.getClassName().startsWith(UploadBuilder.class.getName()) || e.getClassName().equals(Norratia.class.getName() + "$1")) {
                        t.getKey().interrupt();
                        t.getKey().join(10000);
                        quiet = -1;
                        break;
                    }
                }
            }
        }
        cache = new File(ResourceLookup.getDataDirectory(), ".configv2");
        cache.delete();
        SdkState.setVoiceOverlaySupported(false);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void deviceConfigurationIsFetchedCachedAndReadFromTheCacheFirst() throws Exception {
        String url = SdkState.getServerUrl();
        SdkState.setServerUrl(null);
        UploadBuilder.configureDevice();
        assertFalse(cache.exists());
        assertFalse(SdkState.isVoiceOverlaySupported());

        SdkState.setServerUrl(url);
        UploadBuilder.configureDevice();
        assertTrue(SdkState.isVoiceOverlaySupported());
        assertTrue(UploadBuilder.readCachedConfig().voice_overlay_supported);

        // The cached answer is applied at once; the fresh one is cached for the next run.
        ServerRequest.send("PUT", "/device/config", Map.of("device", Build.DEVICE, "board", Build.BOARD, "voice_overlay_supported", false), Object.class);
        UploadBuilder.configureDevice();
        assertTrue(SdkState.isVoiceOverlaySupported());
        DeviceInfoBuilderModel cached = null;
        for (int i = 0; i < 50 && (cached == null || cached.voice_overlay_supported); i++) {
            Thread.sleep(100);
            cached = UploadBuilder.readCachedConfig();
        }
        assertFalse(cached.voice_overlay_supported);
    }

    @Test
    public void shareTabVoiceRowFollowsTheFlags() throws Exception {
        File dir = recording();
        View root = open(0).getWindow().getDecorView();
        assertEquals(View.GONE, find(root, "voiceOverlayStatus").getVisibility());
        assertEquals(View.GONE, find(root, "voiceOverlayToggle").getVisibility());

        SdkState.setVoiceOverlaySupported(true);
        TextView status = find(reopen(), "voiceOverlayStatus");
        assertEquals(s("norratiaEnableVoiceOverlay"), status.getText().toString());
        status.performClick();
        idle();
        pressEnable();
        assertEquals(s("norratiaVoiceOverlayEnabledExclamation"), status.getText().toString());

        // With a voice track the toggle shows the setting, which the next run remembers.
        Files.write(new File(dir, "voice.m4a").toPath(), new byte[] {1});
        ToggleButton toggle = find(reopen(), "voiceOverlayToggle");
        assertEquals(View.VISIBLE, toggle.getVisibility());
        assertTrue(toggle.isChecked());
    }

    @Test
    public void settingsVoiceRowHearsTheSync() {
        SdkState.setVoiceOverlaySupported(true);
        JsonObject r = ServerRequest.send("POST", "/account/create", Map.of("username", "alice1", "password", "secret1", "email", "a@mail.test"), JsonObject.class).response;
        Norratia.getSharedPreferences().edit().putString("NorratiaUsername", "alice1").putString("NorratiaAuthToken", r.get("auth_token").getAsString())
                .putString("NorratiaUserModel", r.get("user").toString()).commit();
        View root = open(0).getWindow().getDecorView();
        ((ViewGroup) find(root, "tabbar_items")).getChildAt(2).performClick();
        idle();
        find(root, "profileSettings").performClick();
        idle();
        TextView status = find(root, "voice_overlay_status_text"), button = find(root, "voice_overlay_button");
        assertEquals(s("norratiaOff"), status.getText().toString());
        button.performClick();
        idle();
        pressEnable();
        assertEquals(s("norratiaOn"), status.getText().toString());
        assertEquals(s("norratiaDisable"), button.getText().toString());
        button.performClick();
        idle();
        assertEquals(s("norratiaOff"), status.getText().toString());
    }

    @Test
    public void viewAndReplayEventsReachTheServer() throws Exception {
        LocalVideo video = new LocalVideo("rec", recording().getPath());
        video.ready = true;
        Norratia.setVideoToShare(video);
        open(0);
        awaitEvents("{view1:1}");
        controller.recreate();
        idle();
        awaitEvents("{view1:2,viewDidDisappear:1,viewDidAppear:1}");

        find(controller.get().getWindow().getDecorView(), "thumbnailButton").performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getVideoUri()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        View player = Robolectric.buildActivity(ReplayActivity.class, intent).setup().get().getWindow().getDecorView();
        idle();
        TextureView view = (TextureView) ((ViewGroup) find(player, "videoSurfaceContainer")).getChildAt(0);
        SurfaceTexture surface = new SurfaceTexture(0);
        view.setSurfaceTexture(surface);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 320, 180);
        idle();
        awaitEvents("{view1:2,viewDidDisappear:1,viewDidAppear:1,replay2:1}");
    }

    @Test
    public void publicTasksTellTheirListenersAsTheyBranch() {
        List<Object> heard = new ArrayList<>();
        String base = SdkState.getServerUrl();
        new StringRequestTask(() -> heard.add("fetched")).execute(base + "/users/nobody");
        new SimpleStatusTask(new SimpleStatusTask.Callback() {
            public void onSuccess() { heard.add("viewed"); }
            public void onError(StatusModel error) { heard.add(error.status_code); }
        }).execute("v404");
        idle();
        assertEquals(List.of(1008), heard);
    }

    private View reopen() {
        controller.pause().stop().destroy();
        return open(0).getWindow().getDecorView();
    }

    private void awaitEvents(String expected) throws InterruptedException {
        JsonObject want = JsonParser.parseString(expected).getAsJsonObject(), got = null;
        for (int i = 0; i < 50 && !want.equals(got); i++) {
            Thread.sleep(100);
            got = ServerRequest.get("/events", JsonObject.class).response;
        }
        assertEquals(want, got);
    }

    private static void pressEnable() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String s(String name) {
        return ResourceLookup.getString(name);
    }

    /** A recording as the host hands it over: a directory with the video and its thumbnail. */
    private static File recording() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, "thumbnail.jpg"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        Files.write(new File(dir, "video.mp4").toPath(), new byte[] {0});
        Norratia.setVideoToShare(new LocalVideo("rec", dir.getPath()));
        return dir;
    }
}
