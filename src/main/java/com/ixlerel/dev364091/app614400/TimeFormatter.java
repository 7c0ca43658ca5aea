package com.ixlerel.dev364091.app614400;

import java.util.Locale;

/**
 * Formats a playback time for the player's time labels.
 */
public class TimeFormatter {

    /** "m:ss", e.g. 75000 ms gives "1:15"; no time (below 0) gives "0:00". */
    public static String format(int millis) {
        // Integer division drops the rest, e.g. 1999 ms gives "0:01". Minutes never wrap, e.g.
        // 3600000 ms gives "60:00". Locale.US keeps the digits ASCII.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
