/*
 * Declares key-based queries on a cache's items, entries and file paths, plus a listener told when
 * a key's status changes.
 */
package com.mivorio.dev385961.app374169;

/** What a cache tells about the files it holds. */
interface PendingLoader {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    CacheItem getItem(String key);

    boolean hasEntry(String key);

    boolean isCached(String key);

    String getPath(String key);
}
