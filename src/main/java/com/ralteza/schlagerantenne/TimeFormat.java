package com.ralteza.schlagerantenne;

import java.util.Locale;

/**
 * Formats a playback position for the time display.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * "m:ss" below an hour, "h:mm:ss" from an hour on; negative values count as 0, so 0 gives "0:00".
     */
    public static String format(int millis) {
        // Integer division drops the part below a second: 65999 ms becomes 65 s, shown as "1:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        // Minutes within the hour: 3725000 ms is 3725 s, which is 1 h, 2 min and 5 s.
        int minutes = seconds / 60 % 60;

        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device language is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
