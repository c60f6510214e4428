/*
 * Writes analytics events to the Android log under the tag Analytics, one line per event, with
 * category, action and label joined by slashes.
 */
package com.mivorio.dev385961.app374169;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of this app: events go to the log.
 */
final class Analytics {
    private Analytics() {
    }

    static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }

    /** The event again, counted app-wide; its label is left out. */
    static void logSecondaryEvent(String category, String action, String label) {
        // Adds "Global " in front of the category and logs through logEvent, so both kinds of
        // event use the same line format.
        logEvent("Global " + category, action, label);
    }
}
