/*
 * Subclasses supply only setSource. doInBackground creates a retriever, points it at the first
 * source, reads three tags and releases the retriever, and onPostExecute then passes the result,
 * or null, to the callback.
 */
package com.mivorio.dev385961.app374169;

import android.media.MediaMetadataRetriever;

/**
 * Reads artist, album and year from a track's tags and hands them to the callback on the main
 * thread; null when the tags could not be read.
 */
abstract class MetadataTask<Source> extends TrackInfoTask<Source, TrackMetadata> {
    private final TrackMetadataCallback callback;

    MetadataTask(TrackMetadataCallback callback) {
        this.callback = callback;
    }

    /** Points the retriever at the track. */
    abstract void setSource(MediaMetadataRetriever retriever, Source source);

    @Override
    protected final TrackMetadata doInBackground(Source... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first source is read. A RuntimeException here, such as one for an
            // unreadable path, makes the whole result null.
            setSource(retriever, sources[0]);
            TrackMetadata metadata = new TrackMetadata();
            // extractMetadata gives null for a missing tag, so a non-null result may still have
            // null fields.
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return metadata;
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Release runs on both success and failure. Its own exceptions are swallowed so that
            // they do not replace the returned metadata.
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected final void onPostExecute(TrackMetadata metadata) {
        callback.onMetadataLoaded(metadata);
    }
}
