/*
 * Sends "replay" followed by the number, e.g. "replay2", through ViewEvents on a background
 * thread.
 */
package com.norratia.android;

/**
 * Tracks replays of the player's own video (event 2 is a replay started) as events for the API
 * server.
 */
public final class ReplayTracker {
    private ReplayTracker() {
    }

    public static void track(int event) {
        ViewEvents.send("replay" + event);
    }
}
