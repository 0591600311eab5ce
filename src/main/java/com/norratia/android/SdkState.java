/*
 * Static holder of SDK-wide settings, filled in by Norratia.init and read from anywhere in the
 * SDK. The context, keys and name are plain static fields with no locking, set once at start. The
 * server URL and voice overlay support are set later, by whichever code learns them. Share texts
 * are looked up by resource name on every call, and the player's voice overlay choice is the one
 * setting that persists, in Norratia's shared preferences.
 */
package com.norratia.android;

import android.content.Context;

import com.norratia.android.share.AuthStore.AuthSource;

import sdk.shared.res.util.ResourceLookup;

/**
 * The SDK's settings: the app's context, key, secret and name, the API server's address, the
 * share targets and networks offered, the texts of shares, and the voice overlay flags.
 */
public final class SdkState {
    /**
     * Package-private so Norratia.initKeyAndSecret can write them directly; null until it runs.
     */
    static String devKey = null;
    static String devSecret = null;
    static String appName = null;

    private static Context context = null;
    private static String serverUrl = null;
    private static boolean voiceOverlaySupported = false;

    private SdkState() {
    }

    public static void init(Context appContext) {
        // The application context is kept instead of the given one, so an Activity passed to init
        // is not held for the life of the process; the given context is the fallback when no
        // application context is returned.
        Context application = appContext.getApplicationContext();
        context = (application != null) ? application : appContext;
    }

    public static Context getContext() {
        return context;
    }

    public static String getDevKey() {
        return devKey;
    }

    public static String getDevSecret() {
        return devSecret;
    }

    public static String getAppName() {
        return appName;
    }

    /**
     * The API server's address, e.g. "http://host:port". Null until set: the server calls then
     * fail as they do with no connection.
     */
    public static String getServerUrl() {
        return serverUrl;
    }

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    /**
     * The channels offered on the share screen, as AuthStore.channelFor ids, in grid order.
     */
    public static int[] getShareTargetIds() {
        // The ids are enum ordinals, so reordering AuthSource changes them; a new array is built
        // on each call, so callers may alter their copy freely.
        return new int[] { AuthSource.FACEBOOK.ordinal(), AuthSource.TWITTER.ordinal(),
                AuthSource.YOUTUBE.ordinal(), AuthSource.NICONICO.ordinal(), AuthSource.EMAIL.ordinal(),
                AuthSource.LINE.ordinal(), AuthSource.KAKAOTALK.ordinal() };
    }

    /**
     * The networks with a sign-in, listed in the account settings after the Norratia account.
     */
    public static int[] getNetworkIds() {
        // Same order as the share targets, without the channels that have no sign-in.
        return new int[] { AuthSource.FACEBOOK.ordinal(), AuthSource.TWITTER.ordinal(),
                AuthSource.YOUTUBE.ordinal(), AuthSource.NICONICO.ordinal() };
    }

    // The texts of shares are the app's strings of these names; one the app does not define is
    // null.

    public static String getDefaultTitle() {
        return text("norratiaDefaultTitle");
    }

    public static String getDefaultDescription() {
        return text("norratiaDefaultDescription");
    }

    public static String getEmailTitle() {
        return text("norratiaEmailTitle");
    }

    public static String getEmailDescription() {
        return text("norratiaEmailDescription");
    }

    public static String getTwitterTitle() {
        return text("norratiaTwitterTitle");
    }

    public static String getTwitterDescription() {
        return text("norratiaTwitterDescription");
    }

    public static String getYoutubeDescription() {
        return text("norratiaYoutubeDescription");
    }

    public static String getNicoDescription() {
        return text("norratiaNicoDescription");
    }

    public static String getKakaoTitle() {
        return text("norratiaKakaoTitle");
    }

    public static String getFallbackTitle() {
        return text("norratiaFallbackTitle");
    }

    /**
     * The tag put in brackets before YouTube and NicoNico titles; the app's name unless the app
     * defines the string.
     */
    public static String getChannelPrefix() {
        String prefix = text("norratiaChannelPrefix");
        // With no norratiaChannelPrefix string and an app name of "Racer", the prefix is "Racer";
        // it is null if neither is set.
        return (prefix != null) ? prefix : appName;
    }

    private static String text(String name) {
        // A zero identifier means the app defines no string of that name, so null is returned
        // instead of looking it up.
        return (ResourceLookup.getIdentifier("string", name) != 0) ? ResourceLookup.getString(name) : null;
    }

    /**
     * Whether this device can record a voice overlay, as its device configuration says.
     */
    public static boolean isVoiceOverlaySupported() {
        // Separate from isVoiceOverlayEnabled: support is a device fact kept only in memory and is
        // false until setVoiceOverlaySupported is called.
        return voiceOverlaySupported;
    }

    public static void setVoiceOverlaySupported(boolean supported) {
        voiceOverlaySupported = supported;
    }

    /**
     * The player's choice, kept in the shared preferences across runs. Off until chosen.
     */
    public static boolean isVoiceOverlayEnabled() {
        // Read from the preferences each time, so it needs init and reflects the last
        // setVoiceOverlayEnabled at once.
        return Norratia.getSharedPreferences().getBoolean("voiceOverlayEnabled", false);
    }

    public static void setVoiceOverlayEnabled(boolean enabled) {
        // apply writes to disk in the background, while the in-memory preferences already hold the
        // new value for the next read.
        Norratia.getSharedPreferences().edit().putBoolean("voiceOverlayEnabled", enabled).apply();
    }
}
