/*
 * Reads a track's tags from either a network address or a local file path.
 */
package com.mivorio.dev385961.app374169;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of the track at a uri: a web address or a file path. */
class FileInfoTask extends MetadataTask<String> {
    FileInfoTask(TrackMetadataCallback callback) {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String uri) {
        // The prefix check is case-sensitive. Network addresses use the overload that takes
        // request headers, here an empty map, and anything else is passed on as a path.
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
