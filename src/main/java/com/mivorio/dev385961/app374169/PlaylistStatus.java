/*
 * Names the steps and outcomes of loading, expanding and saving the saved playlist, plus UNKNOWN.
 */
package com.mivorio.dev385961.app374169;

/** What the playlist manager last did with the saved playlist. */
enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
