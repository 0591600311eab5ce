/*
 * Fans upload reports out from the background UploadService to UI listeners. Each static report
 * method wraps one listener call in a Report and posts it to the main looper, where the listener
 * list is copied and the call made on each entry. Because posts run in order on one looper,
 * listeners see reports in the order UploadService issued them. Registration and the copy share
 * the class lock.
 */
package com.norratia.android;

import android.os.Handler;
import android.os.Looper;

import com.norratia.android.server.model.sdk.ShareModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The registry of UploadStatusListeners. UploadService reports through it; every report reaches
 * the listeners registered at that moment, on the main thread.
 */
public final class UploadObserver {
    /**
     * Guarded by the UploadObserver class lock, taken by the static synchronized methods and by
     * the block in post.
     */
    private static final List<UploadStatusListener> listeners = new ArrayList<UploadStatusListener>();
    /**
     * Bound to the main looper when the class loads, so reports run on the main thread whatever
     * thread issues them.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private UploadObserver() {
    }

    public static synchronized void register(UploadStatusListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static synchronized void unregister(UploadStatusListener listener) {
        listeners.remove(listener);
    }

    /**
     * One report to every listener.
     */
    interface Report {
        void to(UploadStatusListener listener);
    }

    static void post(final Report report) {
        mainHandler.post(new Runnable() {
            public void run() {
                List<UploadStatusListener> copy;
                // The list is copied at delivery time, not at post time: a listener registered
                // between the post and the run still gets the report, and one unregistered in
                // between does not.
                synchronized (UploadObserver.class) {
                    copy = new ArrayList<UploadStatusListener>(listeners);
                }
                for (UploadStatusListener listener : copy) {
                    report.to(listener);
                }
            }
        });
    }

    /**
     * flags is passed through unchanged; UploadService sends 0 for an upload and 1 for a reshare.
     */
    static void uploadStarted(final String localId, final int flags) {
        post(new Report() {
            public void to(UploadStatusListener listener) {
                listener.uploadStarted(localId, flags);
            }
        });
    }

    static void videoUploadStarted(final String localId) {
        post(new Report() {
            public void to(UploadStatusListener listener) {
                listener.videoUploadStarted(localId);
            }
        });
    }

    static void voiceUploadStarted(final String localId) {
        post(new Report() {
            public void to(UploadStatusListener listener) {
                listener.voiceUploadStarted(localId);
            }
        });
    }

    /**
     * progress is a fraction from 0 to 1, computed by the caller.
     */
    static void uploadProgressed(final String localId, final float progress) {
        post(new Report() {
            public void to(UploadStatusListener listener) {
                listener.uploadProgressed(localId, progress);
            }
        });
    }

    static void receivedVideoId(final String localId, final String videoId) {
        post(new Report() {
            public void to(UploadStatusListener listener) {
                listener.receivedVideoId(localId, videoId);
            }
        });
    }

    static void videoUploadFinished(final String localId) {
        post(new Report() {
            public void to(UploadStatusListener listener) {
                listener.videoUploadFinished(localId);
            }
        });
    }

    static void voiceUploadFinished(final String localId) {
        post(new Report() {
            public void to(UploadStatusListener listener) {
                listener.voiceUploadFinished(localId);
            }
        });
    }

    static void uploadFinished(final String localId) {
        post(new Report() {
            public void to(UploadStatusListener listener) {
                listener.uploadFinished(localId);
            }
        });
    }

    /**
     * The same list object goes to every listener, so a change one listener makes to it is seen by
     * the next.
     */
    static void shareTo(final List<ShareModel> shares, final String localId, final String videoId) {
        post(new Report() {
            public void to(UploadStatusListener listener) {
                listener.shareTo(shares, localId, videoId);
            }
        });
    }

    /**
     * UploadService sends this last for every upload it handles, whether it succeeded or not.
     */
    static void uploaderDone(final String localId, final boolean successful) {
        post(new Report() {
            public void to(UploadStatusListener listener) {
                listener.uploaderDone(localId, successful);
            }
        });
    }
}
