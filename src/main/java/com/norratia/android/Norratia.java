/*
 * Static front door of the SDK, holding process-wide state: the single AuthCenter, the video
 * currently offered for sharing and the orientation the host activity requested. init must come
 * before anything that reads SdkState or the shared preferences, because getSharedPreferences goes
 * through the context that SdkState.init stores. The video slot drives UploadCenter announcements,
 * and the nested Logger is the SDK's one logging entry point.
 */
package com.norratia.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.Log;

import com.norratia.android.core.LocalVideo;
import com.norratia.android.core.UploadCenter;
import com.norratia.android.upload.UploadBuilder;

/**
 * Entry point of the SDK. The host game calls init once, then hands over each recorded video with
 * setVideoToShare before it opens NorratiaActivity.
 */
public final class Norratia {
    /**
     * Created with the class, so it exists before init and listeners may register early.
     */
    private static final AuthCenter authCenter = new AuthCenter();
    private static LocalVideo videoToShare = null;
    /**
     * Stays unspecified unless init receives an Activity.
     */
    private static int activityOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    private Norratia() {
    }

    /**
     * Sets up the SDK. An Activity given here also sets the orientation of the SDK's screens to
     * the one it requested. The device configuration is fetched in the background.
     */
    public static void init(Context context, String devKey, String devSecret, String appName) {
        if (context instanceof Activity) {
            // Read only here, at init; later orientation requests of the host activity are not
            // picked up.
            activityOrientation = ((Activity) context).getRequestedOrientation();
        }
        SdkState.init(context);
        initKeyAndSecret(devKey, devSecret, appName);
        // The device configuration runs on a plain thread so init returns at once; nothing waits
        // for it to finish.
        new Thread(new Runnable() {
            public void run() {
                UploadBuilder.configureDevice();
            }
        }).start();
    }

    /**
     * Public on its own, so the keys can be replaced without touching the context; it does not
     * call SdkState.init.
     */
    public static void initKeyAndSecret(String devKey, String devSecret, String appName) {
        SdkState.devKey = devKey;
        SdkState.devSecret = devSecret;
        SdkState.appName = appName;
    }

    /**
     * Hands over the video the player may share. A video whose ready flag is set is announced to
     * the UploadCenter listeners at once; one still being prepared is handed over again, ready,
     * once it is done. Null means the video being prepared failed: the previous one is announced
     * as failed when it was not ready.
     */
    public static void setVideoToShare(LocalVideo video) {
        // Example: a video handed over with ready false is stored silently. If the same video
        // comes back with ready true, it is announced; if null arrives first instead, the unready
        // one is reported failed. A null after a ready video announces nothing.
        LocalVideo previous = videoToShare;
        videoToShare = video;
        if (video != null) {
            if (video.ready) {
                UploadCenter.localVideoReady(video);
            }
        } else if (previous != null && !previous.ready) {
            UploadCenter.localVideoFailed(previous);
        }
    }

    public static LocalVideo getVideoToShare() {
        return videoToShare;
    }

    public static SharedPreferences getSharedPreferences() {
        // Requires init first, since the stored context is null until then.
        return SdkState.getContext().getSharedPreferences("NorratiaPreferences", Context.MODE_PRIVATE);
    }

    public static AuthCenter getAuthCenter() {
        return authCenter;
    }

    public static int getActivityOrientation() {
        return activityOrientation;
    }

    public static String getDevice() {
        return Build.DEVICE;
    }

    public static String getBoard() {
        return Build.BOARD;
    }

    /**
     * The SDK's screens appearing and disappearing are events for the API server.
     */
    public static void notifyViewDidAppear() {
        // Each appearance and disappearance is also sent through ViewEvents, on a new thread every
        // time.
        Logger.info("Norratia view appeared.");
        ViewEvents.send("viewDidAppear");
    }

    public static void notifyViewDidDisappear() {
        Logger.info("Norratia view disappeared.");
        ViewEvents.send("viewDidDisappear");
    }

    /**
     * The SDK's log, over android.util.Log under the tag "Norratia" unless a tag is given.
     */
    public static final class Logger {
        private static final String TAG = "Norratia";

        private Logger() {
        }

        public static void debug(String message) {
            Log.d(TAG, message);
        }

        public static void debug(String tag, String message) {
            Log.d(tag, message);
        }

        public static void info(String message) {
            Log.i(TAG, message);
        }

        public static void warn(String message) {
            Log.w(TAG, message);
        }

        public static void warn(String tag, String message) {
            Log.w(tag, message);
        }

        public static void error(String message) {
            Log.e(TAG, message);
        }

        public static void error(String tag, String message) {
            Log.e(tag, message);
        }
    }
}
