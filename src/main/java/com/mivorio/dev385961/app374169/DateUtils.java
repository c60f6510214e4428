/*
 * Formats and parses timestamps in one fixed pattern with second precision, so stored times
 * compare correctly as plain strings.
 */
package com.mivorio.dev385961.app374169;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Times as text that sorts in time order: "2026-12-15 20:42:57", in UTC. */
final class DateUtils {
    private DateUtils() {
    }

    /**
     * Builds a new formatter on every call, because SimpleDateFormat keeps mutable state and must
     * not be shared between threads.
     */
    private static SimpleDateFormat format() {
        // Locale.US keeps the digits ASCII whatever the device language is.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Using UTC keeps the text free of the device's time zone, so times written under
        // different zones still sort in order.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String getCurrentTimeString() {
        return format().format(new Date());
    }

    /** The time the text gives, or null when it is no such time. */
    static Date parseDate(String text) {
        try {
            return format().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
