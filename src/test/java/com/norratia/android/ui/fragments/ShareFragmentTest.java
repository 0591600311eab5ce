/*
 * Robolectric tests for the Share tab of NorratiaActivity. Each test writes a recording to disk
 * with recording(), hands it to Norratia.setVideoToShare and opens the activity through
 * openShareTab, then clicks share targets and the Share button. The Share click starts
 * UploadService, which runUpload builds and runs to its end; the tests then read back what the
 * server stored with stored(), or check the intents, toasts and dialogs the tab produced. Every
 * openShareTab call replaces activity and root, so view lookups through shareButton or clickTarget
 * must come after it.
 */
package com.norratia.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.norratia.android.Norratia;
import com.norratia.android.SdkState;
import com.norratia.android.SdkTestBase;
import com.norratia.android.UploadService;
import com.norratia.android.core.LocalVideo;
import com.norratia.android.server.client.api.ServerRequest;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.share.AuthStore;
import com.norratia.android.ui.NorratiaActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import sdk.shared.res.util.ResourceLookup;

public class ShareFragmentTest extends SdkTestBase {
    // Share targets in the grid, in SdkState.getShareTargetIds() order.
    static final int YOUTUBE = 2, EMAIL = 4, LINE = 5, KAKAOTALK = 6;
    /**
     * Set by openShareTab; root is the decor view that every find() lookup in this class searches.
     */
    NorratiaActivity activity;
    View root;

    /** A recording as the game leaves it: a directory with a small JPEG thumbnail and the video. */
    public static LocalVideo recording(String id, boolean ready) throws IOException {
        // The directory is named after the id under the app's files directory, so two calls with
        // the same id reuse it and overwrite its files.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), id);
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, "thumbnail.jpg"))) {
            // A 4×4 bitmap compressed at quality 80 gives a thumbnail that decodes;
            // unreadableRecordingSaysSoThenCloses deletes this file to get the failing case.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // Writes a few text bytes so that video.mp4 exists and is not empty.
        Files.write(new File(dir, "video.mp4").toPath(), "not really an mp4".getBytes());
        LocalVideo video = new LocalVideo(id, dir.getPath());
        // The ready flag decides the button state: false shows "Working…" and disabled, true shows
        // "Share" and enabled (see shareTabFollowsTheVideoBeingPrepared).
        video.ready = ready;
        return video;
    }

    void openShareTab(LocalVideo video) {
        // The video is set before the activity opens so that the tab sees it when it is first
        // built; passing null opens the tab with no video.
        Norratia.setVideoToShare(video);
        activity = open(NorratiaActivity.DEFAULT_MODE);
        root = activity.getWindow().getDecorView();
    }

    Button shareButton() {
        return find(root, "share");
    }

    void clickTarget(int index) {
        ((ViewGroup) find(root, "shareTargetsContainer")).getChildAt(index).performClick();
        idle();
    }

    /** Runs the upload service the Share click started, as the platform would, to its end. */
    Intent runUpload() {
        // getNextStartedService removes the intent from the queue, so each call uses up one
        // started service and a second upload needs a second Share click.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Builds the service with the very intent the fragment sent, then runs create and
        // onStartCommand with flags 0 and start id 1.
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
        // The service does its work on its own looper, held in the private field mServiceLooper;
        // idling that looper runs the upload, and the following idle() runs whatever it posted
        // back to the main thread.
        shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
        idle();
        return intent;
    }

    static JsonObject stored(String videoId) {
        // Reads the server's record of a video; the first upload in a test gets the id "v1", and
        // the reshare test checks that no "v2" appears.
        return ServerRequest.get("/videos/" + videoId, JsonObject.class).response;
    }

    static void installApp(Intent intent) {
        // A bare ResolveInfo registered for the exact intent makes the package manager resolve it,
        // so the fragment treats the app as installed.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void shareUploadsVideoAndServerPostsToNetwork() throws Exception {
        // Signed in to YouTube and switched on at an earlier share.
        Norratia.getSharedPreferences().edit().putString("youtube_token", "yt-token").putBoolean("shareOnYouTube", true).apply();
        openShareTab(recording("rec", true));
        // A one-element array, so the lambda can write to it and keep the widest width the bar
        // ever had.
        int[] barWidth = {0};
        // r - l is the bar's width after each layout pass; keeping the maximum means the final
        // fade does not hide how far the bar slid.
        find(root, "tabbar_progress").addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> barWidth[0] = Math.max(barWidth[0], r - l));
        ((EditText) find(root, "description")).setText("Best\nrun");
        shareButton().performClick();
        // The button changes as soon as it is clicked, before the service has run.
        assertEquals("Uploading…", shareButton().getText().toString());
        assertFalse(shareButton().isEnabled());

        runUpload();

        JsonObject video = stored("v1");
        assertEquals("Best run", video.get("title").getAsString());
        JsonObject share = video.getAsJsonArray("shares").get(0).getAsJsonObject();
        assertEquals("YOUTUBE", share.get("source").getAsString());
        // The YouTube share title is the description prefixed with the game name in brackets.
        assertEquals("[Test Game] Best run", share.get("title").getAsString());
        assertTrue(video.has("video_url"));
        assertEquals("Upload finished", ShadowToast.getTextOfLatestToast());
        // The tab bar toasted the start and the end, slid its progress bar to full width and faded it.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(find(root, "tabbar").getWidth(), barWidth[0]);
        assertEquals(View.INVISIBLE, find(root, "tabbar_progress").getVisibility());
        assertEquals("Share", shareButton().getText().toString());
        assertTrue(shareButton().isEnabled());
    }

    /** Shares to email and LINE, which is installed; returns the email chooser that opens. */
    Intent shareToEmailAndLine() throws IOException {
        installApp(new Intent(Intent.ACTION_VIEW, Uri.parse("line://msg/text/test")));
        openShareTab(recording("rec", true));
        clickTarget(EMAIL);
        clickTarget(LINE);
        shareButton().performClick();
        runUpload();
        // The first activity started after the upload is the email chooser; LINE has not been
        // launched yet.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void emailOpensChooserAndLineWaitsForItsResult() throws Exception {
        Intent chooser = shareToEmailAndLine();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Check out my gameplay video", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://www.norratia.com/v/v1", email.getStringExtra(Intent.EXTRA_TEXT));
        // Nothing more is started until the chooser reports back.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent sent = new Intent().putExtra("sent", true);
        // Delivering RESULT_OK to the chooser is what lets the held LINE share go ahead.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, sent);
        idle();
        Intent line = shadowOf(activity).getNextStartedActivity();
        assertEquals("line://msg/text/Gameplay%20video%20-%20https%3A%2F%2Fwww.norratia.com%2Fv%2Fv1", line.getDataString());
        // The chooser's result data is passed on as the activity's own result.
        assertEquals(sent, shadowOf(activity).getResultIntent());
        // A description's link placeholder takes the link.
        ShareModel model = new ShareModel();
        model.description = "Look: $(NORRATIA_VIDEO_LINK)!";
        // The tabs live in a fragment inside rootViewContainer; the ShareFragment is one of its
        // child fragments.
        Fragment tabs = activity.getFragmentManager().findFragmentById(ResourceLookup.getIdentifier("id", "rootViewContainer"));
        // Calls the EMAIL channel directly with a hand-built model, so the description's
        // placeholder goes through the same share path.
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) if (f instanceof ShareFragment) AuthStore.getChannel(AuthStore.AuthSource.EMAIL).share((ShareFragment) f, "v1", model);
        email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look: https://www.norratia.com/v/v1!", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void lineSharesAloneAfterAnUnansweredEmail() throws Exception {
        // Email stays switched on from the first share, so this click switches it off and the
        // second Share has only LINE selected.
        assertEquals(Intent.ACTION_CHOOSER, shareToEmailAndLine().getAction());
        clickTarget(EMAIL);
        shareButton().performClick();
        runUpload();
        // With no chooser pending, LINE starts straight after the second upload.
        assertEquals("line", shadowOf(activity).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void shareAgainResharesWithoutNewUpload() throws Exception {
        // KakaoTalk counts as installed through a text/plain SEND intent aimed at its package.
        installApp(new Intent(Intent.ACTION_SEND).setPackage("com.kakao.talk").setType("text/plain"));
        openShareTab(recording("rec", true));
        // The first share has no targets and only uploads the recording as v1.
        shareButton().performClick();
        runUpload();
        clickTarget(KAKAOTALK);
        shareButton().performClick();
        Intent intent = runUpload();

        // The second upload's serialized JSON marks it as a reshare.
        assertTrue(intent.getStringExtra("serialized").contains("\"is_reshare\":true"));
        // Asking for v2 returns status 1008, so no second video was created and the KakaoTalk
        // share went onto v1.
        assertEquals(Integer.valueOf(1008), ServerRequest.get("/videos/v2", JsonObject.class).status.status_code);
        assertEquals("KAKAOTALK", stored("v1").getAsJsonArray("shares").get(0).getAsJsonObject().get("source").getAsString());
        Intent kakao = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.kakao.talk", kakao.getPackage());
        assertTrue(kakao.getStringExtra(Intent.EXTRA_TEXT).contains("https://www.norratia.com/v/v1"));
    }

    @Test
    public void failedUploadShowsRetry() throws Exception {
        openShareTab(recording("rec", true));
        shareButton().performClick();
        // Stopping the server before the service runs makes the upload fail.
        server.stop();
        runUpload();
        assertEquals("Retry", shareButton().getText().toString());
        assertTrue(shareButton().isEnabled());
        assertEquals("Upload failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTabFollowsTheVideoBeingPrepared() throws Exception {
        openShareTab(recording("rec", false));
        assertEquals("Working…", shareButton().getText().toString());
        assertFalse(shareButton().isEnabled());
        // Away to another screen and back, the tab still hears of the video.
        controller.pause().stop().restart().start().resume();
        Norratia.setVideoToShare(recording("rec", true));
        idle();
        assertEquals("Share", shareButton().getText().toString());
        assertTrue(shareButton().isEnabled());
        // The not-ready video is replaced by null before the idle, so only the last call shows.
        Norratia.setVideoToShare(recording("next", false));
        Norratia.setVideoToShare(null);
        idle();
        assertEquals("No video available", shareButton().getText().toString());
        assertFalse(shareButton().isEnabled());
        // Opened with no video at all.
        openShareTab(null);
        assertEquals("No video available", shareButton().getText().toString());
    }

    @Test
    public void unreadableRecordingSaysSoThenCloses() throws Exception {
        LocalVideo video = recording("rec", true);
        new File(video.getThumbnailPath()).delete();
        // As on a device, a missing image decodes to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        openShareTab(video);
        // The dialog is not up after a single idle, so this sleeps and idles up to 50 × 20 ms = 1
        // s until it shows.
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(ResourceLookup.getString("norratiaInvalidVideo"), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        // The activity keeps running until the dialog's OK button is pressed.
        assertFalse(activity.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void targetsSwitchOnAndOffAndAreRemembered() throws Exception {
        openShareTab(recording("rec", true));
        clickTarget(EMAIL);
        // Each click flips the target and stores its state under shareOnEmail.
        assertTrue(Norratia.getSharedPreferences().getBoolean("shareOnEmail", false));
        clickTarget(EMAIL);
        assertFalse(Norratia.getSharedPreferences().getBoolean("shareOnEmail", true));
    }

    @Test
    public void offlineTargetAndShareShowNoConnection() throws Exception {
        openShareTab(recording("rec", true));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        // No active network info means the device is offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        clickTarget(EMAIL);
        // While offline, the target cannot be switched on.
        assertFalse(Norratia.getSharedPreferences().getBoolean("shareOnEmail", true));
        shareButton().performClick();
        idle();
        // The Share click starts no upload and leaves the button enabled, showing a dialog
        // instead.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(shareButton().isEnabled());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void voiceTrackIsUploadedWhenSwitchedOn() throws Exception {
        // The voice track is uploaded only when overlays are both supported and switched on.
        SdkState.setVoiceOverlaySupported(true);
        SdkState.setVoiceOverlayEnabled(true);
        LocalVideo video = recording("rec", true);
        // The voice file has to exist at the path getVoiceUri gives.
        Files.write(new File(video.getVoiceUri()).toPath(), new byte[] {1, 2, 3});
        openShareTab(video);
        shareButton().performClick();
        runUpload();
        assertTrue(stored("v1").get("voice_overlay").getAsBoolean());
    }

    @Test
    public void recreatedShareTabKeepsItsVideo() throws Exception {
        openShareTab(recording("rec", true));
        String directory = Norratia.getVideoToShare().directoryPath;
        // A new video arrives after the tab has already taken the first one.
        Norratia.setVideoToShare(recording("next", true));
        idle();
        // After recreation the tab still holds the first video, not the one set last.
        controller.recreate();
        idle();
        // The recreated activity has a new decor view, so root must be fetched again.
        root = controller.get().getWindow().getDecorView();
        shareButton().performClick();
        String upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("serialized");
        // The serialized upload names the first recording's directory and its local id, in that
        // order.
        assertTrue(upload.contains("\"video_directory\":\"" + directory + "\",\"local_id\":\"rec\""));
    }
}
