/*
 * Base for the SDK's Robolectric tests. Before each test it starts ApiServer, points SdkState at
 * it, runs Norratia.init and waits for init's background configuration, then resets what that
 * configuration changed and records the server's event counts. After each test it destroys every
 * activity opened, waits again for configuration threads, stops the server and resets the static
 * fields tests change. Subclasses use open, idle, find, api and awaitEvents against that server.
 */
package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norratia.android.server.client.api.ServerRequest;
import com.norratia.android.server.data.types.SortOrder;
import com.norratia.android.share.FacebookProvider;
import com.norratia.android.share.NicoNicoProvider;
import com.norratia.android.share.TwitterShare;
import com.norratia.android.share.YouTubeShare;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.fragments.VideoFeedFragment;
import com.norratia.android.upload.UploadBuilder;
import com.norratia.stub.server.ApiServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import sdk.shared.res.util.ResourceLookup;

/** Starts the API stand-in on a free loopback port and initialises the SDK as the host game does. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected ApiServer server;
    protected ActivityController<NorratiaActivity> controller;
    private final List<ActivityController<NorratiaActivity>> opened = new ArrayList<>();
    private JsonObject eventsAtStart;
    private Set<Thread> older;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer();
        server.start(0);
        SdkState.setServerUrl(server.getUrl());
        // Threads alive before init are recorded so awaitConfiguration can tell the threads init
        // starts from older ones; stopServer reuses the same set.
        older = Thread.getAllStackTraces().keySet();
        Norratia.init(RuntimeEnvironment.getApplication(), "test-key", "test-secret", "Test Game");
        // The device configuration that init fetches in the background ends before the test begins.
        awaitConfiguration(older);
        // These resets come only after the wait, since a fetch finishing later would set the flag
        // and write the cache again.
        SdkState.setVoiceOverlaySupported(false);
        new File(ResourceLookup.getDataDirectory(), ".configv2").delete();
        // Baseline counts that awaitEvents subtracts, so a test sees only the events it caused.
        eventsAtStart = ServerRequest.get("/events", JsonObject.class).response;
    }

    @After
    public void stopServer() throws Exception {
        // Every activity opened goes, so that no tab bar stays registered for upload events.
        if (controller != null && !opened.contains(controller)) opened.add(controller);
        for (ActivityController<NorratiaActivity> c : opened) {
            // Activities a test already destroyed itself, such as those reopen closes, are
            // skipped.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        awaitConfiguration(older);
        server.stop();
        // The static state that tests change.
        Norratia.setVideoToShare(null);
        SdkState.setVoiceOverlaySupported(false);
        VideoFeedFragment.defaultFeedType = SortOrder.TRENDING;
        FacebookProvider.apiKey = FacebookProvider.apiSecret = FacebookProvider.authorizeUrl = FacebookProvider.accessTokenUrl = null;
        NicoNicoProvider.apiKey = NicoNicoProvider.apiSecret = NicoNicoProvider.authorizeUrl = NicoNicoProvider.accessTokenUrl = null;
        TwitterShare.Provider.apiKey = TwitterShare.Provider.apiSecret = TwitterShare.Provider.authorizeUrl = TwitterShare.Provider.accessTokenUrl = null;
        YouTubeShare.Provider.apiKey = YouTubeShare.Provider.apiSecret = YouTubeShare.Provider.authorizeUrl = YouTubeShare.Provider.accessTokenUrl = null;
    }

    /**
     * Joins the threads running Norratia.init's configuration or UploadBuilder.configureDevice, and
     * waits for those not in older whose own code has not begun yet (no frames, or Thread's alone).
     * The threads are looked at again after each wait, since a configuration thread starts the
     * fetch thread, until a look finds none.
     */
    private static void awaitConfiguration(Set<Thread> older) throws InterruptedException {
        for (boolean waited = true; waited; ) {
            waited = false;
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                // begun turns true once any frame belongs to a class other than Thread, so the
                // thread's own code is running; configuring turns true for a frame in a class
                // whose name starts with UploadBuilder's, which takes in its nested classes, or in
                // Norratia$1.
                boolean begun = false, configuring = false;
                for (StackTraceElement e : t.getValue()) {
                    begun |= !e.getClassName().equals(Thread.class.getName());
                    configuring |= e.getClassName().startsWith(UploadBuilder.class.getName()) || e.getClassName().equals(Norratia.class.getName() + "$1");
                }
                // Skipped are this thread and any thread that is not configuring and either runs
                // its own code or existed before init; a new thread whose stack shows only Thread
                // frames is waited on, since what it will run is not yet known.
                if (t.getKey() == Thread.currentThread() || !configuring && (begun || older.contains(t.getKey()))) continue;
                // A configuring thread gets up to 10 s to finish; a not yet begun thread just 10
                // ms before the threads are looked at again.
                t.getKey().join(configuring ? 10000 : 10);
                // Any wait forces a fresh look, so the loop ends only on a pass that waits on
                // nothing.
                waited = true;
            }
        }
    }

    protected NorratiaActivity open(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NorratiaActivity.class).putExtra("mode", mode);
        controller = Robolectric.buildActivity(NorratiaActivity.class, intent).setup();
        opened.add(controller);
        // Runs the main-looper work posted during setup, so the screens are built before the test
        // inspects them.
        idle();
        return controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends View> T find(View root, String id) {
        // The cast to T is unchecked, so a wrong view type fails with ClassCastException where the
        // result is assigned.
        return root.findViewById(ResourceLookup.getIdentifier("id", id));
    }

    /**
     * One call to the stand-in from this device, with the given auth token and body (JSON text or
     * bytes): the answer's response where it is an object, else the whole answer with its status.
     */
    protected JsonObject api(String method, String path, String token, Object body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Sdk-Key", "test-key");
        String device = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (device != null) c.setRequestProperty("X-Device-Id", device);
        if (token != null) c.setRequestProperty("X-Auth-Token", token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                // A byte array goes out unchanged; anything else is sent as the UTF-8 bytes of its
                // toString, so a JsonObject and a String both work.
                out.write(body instanceof byte[] b ? b : body.toString().getBytes("UTF-8"));
            }
        }
        // Status 400 and above is read from the error stream, since getInputStream throws for it;
        // either body must be a JSON object or getAsJsonObject throws.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            JsonObject r = JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject();
            // An answer whose response member is an object returns just that object; an answer
            // whose response is missing, an array or a string returns whole, status fields
            // included.
            return r.get("response") instanceof JsonObject o ? o : r;
        }
    }

    /** Waits until the stand-in has counted these events ({"name": count}) since the test began; others are not compared. */
    protected void awaitEvents(String expected) throws InterruptedException {
        JsonObject want = JsonParser.parseString(expected).getAsJsonObject(), got = null;
        // Polls up to 50 times 100 ms apart and stops once every wanted count matches; got starts
        // null, so at least one poll always happens.
        for (int i = 0; i < 50 && !want.equals(got); i++) {
            Thread.sleep(100);
            JsonObject now = ServerRequest.get("/events", JsonObject.class).response;
            got = new JsonObject();
            // Only names in expected are compared: with view1 at 3 before the test and 5 now, got
            // holds view1 as 2, and other events do not matter.
            for (String name : want.keySet()) got.addProperty(name, count(now, name) - count(eventsAtStart, name));
        }
        assertEquals(want, got);
    }

    private static int count(JsonObject events, String name) {
        return events.has(name) ? events.get(name).getAsInt() : 0;
    }
}
