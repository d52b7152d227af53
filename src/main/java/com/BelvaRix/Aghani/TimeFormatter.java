package com.BelvaRix.Aghani;

import java.util.Locale;

/**
 * Playback times for the seek bar labels.
 */
final class TimeFormatter {
    /**
     * Formats milliseconds as m:ss, or h:mm:ss from one hour on.
     */
    static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
