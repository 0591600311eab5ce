package com.norratia.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.norratia.android.ui.NorratiaActivity;
import com.norratia.stub.server.ApiServer;

import java.util.ArrayList;
import java.util.List;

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

    @Before
    public void startServer() throws Exception {
        server = new ApiServer();
        server.start(0);
        SdkState.setServerUrl("http://127.0.0.1:" + server.getPort());
        Norratia.init(RuntimeEnvironment.getApplication(), "test-key", "test-secret", "Test Game");
    }

    @After
    public void stopServer() {
        // Every activity opened goes, so that no tab bar stays registered for upload events.
        if (controller != null && !opened.contains(controller)) opened.add(controller);
        for (ActivityController<NorratiaActivity> c : opened) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        server.stop();
    }

    protected NorratiaActivity open(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NorratiaActivity.class).putExtra("mode", mode);
        controller = Robolectric.buildActivity(NorratiaActivity.class, intent).setup();
        opened.add(controller);
        idle();
        return controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends View> T find(View root, String id) {
        return root.findViewById(ResourceLookup.getIdentifier("id", id));
    }
}
