/*
 * Turns a video length in seconds into an "m:ss" or "h:mm:ss" clock string using US digits.
 */
package com.norratia.android.ui.format;

import java.util.Locale;

/**
 * How long a video plays, as a clock.
 */
public final class DisplayFormat {
    private DisplayFormat() {
    }

    /**
     * A length in seconds as a clock, for example 65.4 gives "1:05" and 3723 gives "1:02:03".
     */
    public static String formatTime(double seconds) {
        // The cast drops any fraction, so 59.9 gives "0:59"; a negative length is not handled
        // specially.
        long total = (long) seconds;
        if (total >= 3600L) {
            // For 3723, the parts are 3723/3600 = 1 hour, 3723/60 % 60 = 2 minutes and 3723 % 60 =
            // 3 seconds, giving "1:02:03".
            return String.format(Locale.US, "%d:%02d:%02d", total / 3600L, total / 60L % 60L, total % 60L);
        }
        return String.format(Locale.US, "%d:%02d", total / 60L, total % 60L);
    }
}
