/*
 * Formats a millisecond position as m:ss, or h:mm:ss from one hour on.
 */
package com.dorrivan.aghani7;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /** 65000 ms gives "1:05"; an hour or more gives "1:01:05". */
    static String format(int ms) {
        // Negative input shows as 0:00 and partial seconds are dropped, so 1999 ms gives "0:01".
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
