/*
 * Keeps a process-wide list of VideoStatusListeners and passes each video outcome to every one of
 * them. register and unregister change the list under the class lock. The two report methods take
 * a snapshot through copy() and then call the listeners outside that lock.
 */
package com.norratia.android.core;

import com.norratia.android.VideoStatusListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The registry of VideoStatusListeners, told when the video handed to the SDK to share is ready
 * or has failed. They are called on the thread that reports.
 */
public final class UploadCenter {
    /**
     * Kept in registration order and guarded by the class lock, which register, unregister and
     * copy all hold.
     */
    private static final List<VideoStatusListener> listeners = new ArrayList<VideoStatusListener>();

    private UploadCenter() {
    }

    public static synchronized void register(VideoStatusListener listener) {
        // A listener that is already present, judged by equals, is not added again, so it hears
        // each report only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static synchronized void unregister(VideoStatusListener listener) {
        listeners.remove(listener);
    }

    public static void localVideoReady(LocalVideo video) {
        // Looping over a snapshot lets a listener unregister itself during its callback without
        // disturbing the loop.
        for (VideoStatusListener listener : copy()) {
            listener.localVideoReady(video);
        }
    }

    public static void localVideoFailed(LocalVideo video) {
        for (VideoStatusListener listener : copy()) {
            listener.localVideoFailed(video);
        }
    }

    private static synchronized List<VideoStatusListener> copy() {
        return new ArrayList<VideoStatusListener>(listeners);
    }
}
