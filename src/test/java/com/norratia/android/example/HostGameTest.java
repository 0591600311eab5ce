package com.norratia.android.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.norratia.android.Norratia;
import com.norratia.android.SdkTestBase;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.fragments.ShareFragmentTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HostGameTest extends SdkTestBase {
    @Test
    public void gameHandsOverItsRecordingAndOpensTheShareTab() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        HostGame.shareRecording(game, "http://127.0.0.1:" + server.getPort(), ShareFragmentTest.recording("game", false).directoryPath);

        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(NorratiaActivity.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(NorratiaActivity.class, started).setup();
        idle();
        Button share = find(controller.get().getWindow().getDecorView(), "share");
        assertEquals("Share", share.getText().toString());
        assertTrue(share.isEnabled());
        Norratia.setVideoToShare(null);
    }
}
