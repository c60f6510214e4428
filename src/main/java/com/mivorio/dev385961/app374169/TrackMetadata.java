/*
 * Mutable holder for three tag strings; fields left unset stay null.
 */
package com.mivorio.dev385961.app374169;

/** Tags read from an audio file. */
final class TrackMetadata {
    String artist;
    String album;
    String year;
}
