/*
 * Static list of screens that show the voice overlay setting, with one broadcast. syncVoiceOverlay
 * copies the list under the class lock and calls each listener on the caller's thread, outside the
 * lock, so listeners may add or remove themselves during the call.
 */
package com.norratia.android;

import java.util.ArrayList;
import java.util.List;

/**
 * The registry of screens showing the voice overlay setting. syncVoiceOverlay tells them, after
 * SdkState changed it, to show it again.
 */
public final class VoiceOverlayManager {
    /**
     * Guarded by the VoiceOverlayManager class lock; addListener refuses duplicates.
     */
    private static final List<VoiceOverlayListener> listeners = new ArrayList<VoiceOverlayListener>();

    private VoiceOverlayManager() {
    }

    public interface VoiceOverlayListener {
        void onVoiceOverlayChanged();
    }

    public static synchronized void addListener(VoiceOverlayListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static synchronized void removeListener(VoiceOverlayListener listener) {
        listeners.remove(listener);
    }

    public static void syncVoiceOverlay() {
        List<VoiceOverlayListener> copy;
        synchronized (VoiceOverlayManager.class) {
            copy = new ArrayList<VoiceOverlayListener>(listeners);
        }
        for (VoiceOverlayListener listener : copy) {
            listener.onVoiceOverlayChanged();
        }
    }
}
