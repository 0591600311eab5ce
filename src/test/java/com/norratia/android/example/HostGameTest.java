package com.norratia.android.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;

import com.norratia.android.SdkTestBase;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.fragments.ShareFragmentTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HostGameTest extends SdkTestBase {
    @Test
    public void gameHandsOverItsRecordingAndOpensTheShareTab() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        HostGame.shareRecording(game, server.getUrl(), ShareFragmentTest.recording("game", false).directoryPath);

        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(NorratiaActivity.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(NorratiaActivity.class, started).setup();
        idle();
        Button share = find(controller.get().getWindow().getDecorView(), "share");
        assertEquals("Share", share.getText().toString());
        assertTrue(share.isEnabled());
        // The thumbnail decodes on its own thread, then shows.
        ImageView thumbnail = find(controller.get().getWindow().getDecorView(), "thumbnailButton");
        for (int i = 0; i < 100 && thumbnail.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull(thumbnail.getDrawable());
    }
}
