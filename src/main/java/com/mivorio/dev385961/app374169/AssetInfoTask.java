/*
 * Points a MediaMetadataRetriever at the byte range that an AssetFileDescriptor marks inside the
 * app's packed assets, so MetadataTask can read the tags and report them to its callback.
 */
package com.mivorio.dev385961.app374169;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track, then closes its descriptor. */
class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {
    AssetInfoTask(TrackMetadataCallback callback) {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        // The descriptor is closed in finally, so it is released whether or not setDataSource
        // throws.
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
