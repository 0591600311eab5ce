/*
 * Runs HostGame against the server SdkTestBase starts and checks that the game's settings reach
 * the SDK's screens: the Share tab opens with an enabled Share button and a thumbnail, and tapping
 * each network starts its login page carrying the game's key.
 */
package com.norratia.android.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.norratia.android.SdkTestBase;
import com.norratia.android.share.AuthStore;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.WebActivity;
import com.norratia.android.ui.fragments.ShareFragmentTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HostGameTest extends SdkTestBase {
    @Test
    public void gameHandsOverItsRecordingAndOpensTheShareTab() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        HostGame.shareRecording(game, server.getUrl(), ShareFragmentTest.recording("game", false).directoryPath);

        // Robolectric records the started intent instead of launching it, so the test builds
        // NorratiaActivity from that intent itself; stopServer later adds this controller to its
        // list and destroys it.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(NorratiaActivity.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(NorratiaActivity.class, started).setup();
        idle();
        Button share = find(controller.get().getWindow().getDecorView(), "share");
        assertEquals("Share", share.getText().toString());
        assertTrue(share.isEnabled());
        // The thumbnail decodes on its own thread, then shows.
        ImageView thumbnail = find(controller.get().getWindow().getDecorView(), "thumbnailButton");
        // Polls up to 100 times 20 ms apart, about 2 s, idling the main looper each time so the
        // decoded image posted back gets applied.
        for (int i = 0; i < 100 && thumbnail.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull(thumbnail.getDrawable());
        // The host's provider settings: a tap on a network opens its login on the stand-in.
        ViewGroup targets = find(controller.get().getWindow().getDecorView(), "shareTargetsContainer");
        for (AuthStore.AuthSource network : new AuthStore.AuthSource[] {AuthStore.AuthSource.FACEBOOK,
                AuthStore.AuthSource.YOUTUBE, AuthStore.AuthSource.TWITTER}) {
            // The child index is the source's ordinal minus one, so the grid follows AuthSource
            // order from its second constant on.
            targets.getChildAt(network.ordinal() - 1).performClick();
            idle();
            Intent login = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), login.getComponent().getClassName());
            // The prefix shows both the host's authorize URL and its key as client_id; the rest of
            // the query is not checked.
            assertTrue(login.getStringExtra("url").startsWith(server.getUrl() + "/oauth/authorize?client_id=example-network-key"));
        }
    }
}
