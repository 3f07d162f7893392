/*
 * Converts a millisecond count into a clock-style string, switching to an hours field only when
 * the time reaches one hour.
 */
package com.mivorio.dev241278.app329489;

import java.util.Locale;

/**
 * Formats a playback time for display.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on. Fractions of a second are dropped.
     */
    public static String format(int ms) {
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        // For example 3725000 ms gives 3725 s, so hours = 1, minutes = 3725/60 % 60 = 2 and
        // seconds = 5, which prints "1:02:05". 65999 ms gives 65 s and prints "1:05".
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if(hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
