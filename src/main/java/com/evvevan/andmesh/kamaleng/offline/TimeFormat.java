/*
 * Milliseconds are truncated to whole seconds and negatives clamped to zero: 3725000 gives
 * "1:02:05" and 65999 gives "1:05". Locale.US keeps the digits ASCII.
 */
package com.evvevan.andmesh.kamaleng.offline;

import java.util.Locale;

/**
 * Formats a play position for the player bar: "m:ss", or "h:mm:ss" from an hour on.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
