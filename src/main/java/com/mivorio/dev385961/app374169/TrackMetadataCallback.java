/*
 * One-method listener through which loaded tags, or null, are handed back.
 */
package com.mivorio.dev385961.app374169;

/** Receives a track's tags on the main thread; metadata is null when none could be read. */
interface TrackMetadataCallback {
    void onMetadataLoaded(TrackMetadata metadata);
}
