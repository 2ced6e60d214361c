/*
 * Turns a millisecond count into a clock string; Locale.US keeps ASCII digits whatever the device
 * language.
 */
package com.rennonor.lagubarat.terbaruoffline;

import java.util.Locale;

/** Formats a playback time for the music controls. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from one hour on. */
    public static String format(long millis) {
        // Only whole seconds count: 3725999 ms gives 3725 s and "1:02:05". Minutes wrap at 60 only
        // in the hour form.
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
