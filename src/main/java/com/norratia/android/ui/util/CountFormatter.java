/*
 * Turns counts, ages and dates into short display text, and pulls the reason out of a failed
 * status. The pieces are static and stateless. formatCount shortens large numbers by truncating,
 * never rounding. formatAge picks the largest age unit that fits by walking two parallel tables.
 */
package com.norratia.android.ui.util;

import com.norratia.android.server.model.sdk.StatusModel;

import sdk.shared.res.util.ResourceLookup;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Texts for the counts, ages and dates the screens show, and the message for a failed request.
 * Times are in milliseconds since the epoch, as the server sends them.
 */
public final class CountFormatter {
    /**
     * Length in seconds of each age unit, with the short format that writes it, smallest first.
     * A month counts as 30 days and a year as 365.
     */
    private static final long[] AGE_UNITS = {1L, 60L, 3600L, 86400L, 2592000L, 31536000L};
    /**
     * Same order and length as AGE_UNITS; the two arrays are read with one index.
     */
    private static final String[] AGE_FORMATS = {"norratiaAgeSecondsShort", "norratiaAgeMinutesShort",
            "norratiaAgeHoursShort", "norratiaAgeDaysShort", "norratiaAgeMonthsShort", "norratiaAgeYearsShort"};

    private CountFormatter() {
    }

    /**
     * Counts under 1000 are written out. Larger ones are cut to one decimal with a K or M suffix,
     * so 1234 gives "1.2K", 1000 gives "1K" and 2500000 gives "2.5M".
     */
    public static String formatCount(long count) {
        if (count < 1000L) {
            return String.valueOf(count);
        }
        if (count < 1000000L) {
            // Truncates to tenths of a thousand: 1999 / 100 = 19, giving "1.9K". 999999 gives
            // "999.9K".
            return shorten(count / 100L) + "K";
        }
        // There is no larger unit, so 1500000000 / 100000 = 15000 gives "1500M".
        return shorten(count / 100000L) + "M";
    }

    private static String shorten(long tenths) {
        if (tenths % 10L == 0L) {
            return String.valueOf(tenths / 10L);
        }
        // Locale.US keeps the separator a period on every device.
        return String.format(Locale.US, "%d.%d", tenths / 10L, tenths % 10L);
    }

    /**
     * The time since the timestamp in its largest whole unit, for example "5m" or "10mo". A time in
     * the future counts as now.
     */
    public static String formatAge(long timestamp) {
        // For example, 90 seconds old: the loop stops at index 1 (60), giving 90 / 60 = 1 minute.
        long age = Math.max(0L, (System.currentTimeMillis() - timestamp) / 1000L);
        int unit = AGE_UNITS.length - 1;
        // Stops at 0, so anything under a minute, including 0, uses seconds.
        while (unit > 0 && age < AGE_UNITS[unit]) {
            unit--;
        }
        return String.format(ResourceLookup.getString(AGE_FORMATS[unit]), age / AGE_UNITS[unit]);
    }

    /**
     * The day of the timestamp in the device's medium date style.
     */
    public static String formatDate(long timestamp) {
        // Uses the device's default locale.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(timestamp));
    }

    /**
     * The server's reason for a failed status, or null when there is no failure to tell.
     */
    public static String getErrorMessage(StatusModel status) {
        // A status equal to ERROR_CODE_OK also gives null.
        if (status == null || status.equals(StatusModel.ERROR_CODE_OK)) {
            return null;
        }
        return status.status_reason;
    }
}
