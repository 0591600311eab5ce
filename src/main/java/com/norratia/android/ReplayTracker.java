package com.norratia.android;

import android.content.SharedPreferences;

/**
 * Tracks replays of the player's own video: a count per event type (2 is a replay started) in
 * the shared preferences, under "replayEvent" followed by the type.
 */
public final class ReplayTracker {
    private ReplayTracker() {
    }

    public static void track(int event) {
        SharedPreferences prefs = Norratia.getSharedPreferences();
        String key = "replayEvent" + event;
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
        Norratia.Logger.info("Replay event " + event + " tracked.");
    }
}
