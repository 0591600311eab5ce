package com.norratia.android;

import android.content.SharedPreferences;

/**
 * Records that an SDK screen was shown: a count per event type (1 is the main view opening) in
 * the shared preferences, under "viewEvent" followed by the type.
 */
public final class ViewEvents {
    private ViewEvents() {
    }

    public static void record(int event) {
        SharedPreferences prefs = Norratia.getSharedPreferences();
        String key = "viewEvent" + event;
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
        Norratia.Logger.info("View event " + event + " recorded.");
    }
}
