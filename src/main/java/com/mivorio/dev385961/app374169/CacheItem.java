/*
 * Holds the mutable state of one audio cache entry as plain package-visible fields that other
 * classes read and write directly.
 */
package com.mivorio.dev385961.app374169;

/** One entry of the audio cache: its status, whether its file is kept, the file and progress. */
public final class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    boolean retained;
    String filePath;
    CacheStatus status = CacheStatus.NONE;
    int progress;

    /**
     * Gives an entry with status NONE, no file path, progress 0 and retained false.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
