/*
 * Checks three SDK behaviours against the server that SdkTestBase starts: the device configuration
 * fetch and its cache file, the voice overlay controls on the Share tab, and the view events the
 * activity reports. AsyncTasks run inline on the calling thread; work the SDK does on other
 * threads, such as writing the fresh configuration to the cache, is polled for instead.
 */
package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Build;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norratia.android.core.LocalVideo;
import com.norratia.android.server.client.api.ServerRequest;
import com.norratia.android.server.model.sdk.DeviceInfoBuilderModel;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.fragments.ShareFragmentTest;
import com.norratia.android.upload.UploadBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import sdk.shared.res.util.ResourceLookup;

/** Device configuration, the voice overlay flags on the Share tab, view events. */
public class DeviceVoiceEventsTest extends SdkTestBase {
    private File cache;

    @Before
    public void setUp() {
        // The file the device configuration is cached in; SdkTestBase deletes it before each test,
        // so every test begins without a cache.
        cache = new File(ResourceLookup.getDataDirectory(), ".configv2");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void deviceConfigurationIsFetchedCachedAndReadFromTheCacheFirst() throws Exception {
        String url = SdkState.getServerUrl();
        // With no server URL nothing can be fetched: no cache file is written and the flag keeps
        // the false SdkTestBase set.
        SdkState.setServerUrl(null);
        UploadBuilder.configureDevice();
        assertFalse(cache.exists());
        assertFalse(SdkState.isVoiceOverlaySupported());

        SdkState.setServerUrl(url);
        UploadBuilder.configureDevice();
        // The server's default answer for this device has voice overlay on, and that answer both
        // applies and lands in the cache.
        assertTrue(SdkState.isVoiceOverlaySupported());
        assertTrue(UploadBuilder.readCachedConfig().voice_overlay_supported);

        // The cached answer is applied at once; the fresh one is cached for the next run.
        ServerRequest.send("PUT", "/device/config", Map.of("device", Build.DEVICE, "board", Build.BOARD, "voice_overlay_supported", false), Object.class);
        UploadBuilder.configureDevice();
        assertTrue(SdkState.isVoiceOverlaySupported());
        DeviceInfoBuilderModel cached = null;
        // Polls up to 50 times 100 ms apart, about 5 s, retrying while a read gives null or still
        // holds true.
        for (int i = 0; i < 50 && (cached == null || cached.voice_overlay_supported); i++) {
            Thread.sleep(100);
            cached = UploadBuilder.readCachedConfig();
        }
        assertFalse(cached.voice_overlay_supported);
    }

    @Test
    public void shareTabVoiceRowFollowsTheFlags() throws Exception {
        LocalVideo video = ShareFragmentTest.recording("rec", false);
        Norratia.setVideoToShare(video);
        View root = open(NorratiaActivity.DEFAULT_MODE).getWindow().getDecorView();
        // With the flag false, neither the status text nor the toggle is shown.
        assertEquals(View.GONE, find(root, "voiceOverlayStatus").getVisibility());
        assertEquals(View.GONE, find(root, "voiceOverlayToggle").getVisibility());

        SdkState.setVoiceOverlaySupported(true);
        // The activity is reopened so a freshly built Share tab sees the changed flag.
        TextView status = find(reopen(), "voiceOverlayStatus");
        assertEquals(s("norratiaEnableVoiceOverlay"), status.getText().toString());
        status.performClick();
        idle();
        // The status click opens a dialog whose positive button turns the voice overlay setting
        // on.
        pressEnable();
        assertEquals(s("norratiaVoiceOverlayEnabledExclamation"), status.getText().toString());

        // With a voice track the toggle shows the setting, which the next run remembers.
        Files.write(new File(video.getVoiceUri()).toPath(), new byte[] {1});
        // The toggle appears only once the voice file exists, and it is checked because the
        // setting turned on above survived reopening.
        ToggleButton toggle = find(reopen(), "voiceOverlayToggle");
        assertEquals(View.VISIBLE, toggle.getVisibility());
        assertTrue(toggle.isChecked());
    }

    @Test
    public void viewEventsReachTheServer() throws Exception {
        Norratia.setVideoToShare(ShareFragmentTest.recording("rec", true));
        open(NorratiaActivity.DEFAULT_MODE);
        // Counts are changes since the test began: opening the screen sends view1 once.
        awaitEvents("{view1:1}");
        // recreate destroys and rebuilds the activity, adding a second view1 plus one
        // viewDidDisappear and one viewDidAppear.
        controller.recreate();
        idle();
        awaitEvents("{view1:2,viewDidDisappear:1,viewDidAppear:1}");
    }

    private View reopen() {
        // The old activity is fully torn down before the new one opens; its controller stays in
        // SdkTestBase's list, where stopServer skips it as already destroyed.
        controller.pause().stop().destroy();
        return open(NorratiaActivity.DEFAULT_MODE).getWindow().getDecorView();
    }

    private static void pressEnable() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String s(String name) {
        return ResourceLookup.getString(name);
    }
}
