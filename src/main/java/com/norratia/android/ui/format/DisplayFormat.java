package com.norratia.android.ui.format;

import com.norratia.android.ui.util.CountFormatter;

import java.util.Locale;

/**
 * Texts for a feed row: how long ago a video was uploaded, how long it plays, and its counts.
 */
public final class DisplayFormat {
    private DisplayFormat() {
    }

    /**
     * The age of a time in milliseconds since the epoch, as CountFormatter.formatAge writes it.
     */
    public static String formatTime(long time) {
        return CountFormatter.formatAge(time);
    }

    /**
     * A length in seconds as a clock, for example 65.4 gives "1:05" and 3723 gives "1:02:03".
     */
    public static String formatTime(double seconds) {
        long total = (long) seconds;
        if (total >= 3600L) {
            return String.format(Locale.US, "%d:%02d:%02d", total / 3600L, total / 60L % 60L, total % 60L);
        }
        return String.format(Locale.US, "%d:%02d", total / 60L, total % 60L);
    }

    public static String formatCount(long count) {
        return CountFormatter.formatCount(count);
    }
}
