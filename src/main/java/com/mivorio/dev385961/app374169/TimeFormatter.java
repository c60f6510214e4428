/*
 * Formats a duration as minutes and two-digit seconds, dropping leftover milliseconds; Locale.US
 * keeps the digits ASCII.
 */
package com.mivorio.dev385961.app374169;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds: 75000 gives "1:15"; a negative time gives "0:00". */
    static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
