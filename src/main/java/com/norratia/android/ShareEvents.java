/*
 * Static, lock-guarded list of share screens with a single broadcast, notifyVoiceChanged. Screens
 * register here and, separately, with UploadObserver for upload reports.
 */
package com.norratia.android;

import java.util.ArrayList;
import java.util.List;

/**
 * The registry of share screens. They hear of upload events through UploadObserver, which they
 * join when a share starts, and of voice overlay setting changes here.
 */
public final class ShareEvents {
    /**
     * Guarded by the ShareEvents class lock; register refuses duplicates.
     */
    private static final List<ShareListener> listeners = new ArrayList<ShareListener>();

    private ShareEvents() {
    }

    public interface ShareListener extends UploadStatusListener {
        void onVoiceSettingChanged();
    }

    public static synchronized void register(ShareListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static synchronized void unregister(ShareListener listener) {
        listeners.remove(listener);
    }

    /**
     * Tells every share screen that the voice overlay setting changed; each reads it again.
     */
    public static void notifyVoiceChanged() {
        List<ShareListener> copy;
        // Copied under the lock and called outside it, on the caller's thread, so a listener may
        // unregister during its own callback.
        synchronized (ShareEvents.class) {
            copy = new ArrayList<ShareListener>(listeners);
        }
        for (ShareListener listener : copy) {
            listener.onVoiceSettingChanged();
        }
    }
}
