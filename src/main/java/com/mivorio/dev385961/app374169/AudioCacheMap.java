/*
 * Tracks one audio cache as a concurrent map from a URL key to a CacheItem that holds status,
 * retained flag, stored file path and download progress. Readers such as getItem and getStatus
 * never add entries and return CacheItem.empty() for unknown keys, while every setter creates the
 * entry on first use through entry. Only setStatus notifies a listener. writeTo and readFrom
 * define the binary format that the loader, saver and updater services use to keep maps in private
 * files.
 */
package com.mivorio.dev385961.app374169;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one audio cache, keyed by the URL each file came from. A status change is
 * reported to cacheListener. A file is cached while its entry is retained.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * A shared instance built without a delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile, so a listener set on one thread is seen by setStatus on another; setStatus copies
     * it into a local first, so the null check and the call use the same value.
     */
    volatile PendingLoader.StatusListener cacheListener;
    volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the existing item, or stores a blank new one, so that setters always have an item to
     * change.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    boolean hasEntry(String key) {
        // A null key is rejected before the lookup, because ConcurrentHashMap throws on null keys.
        return key != null && items.containsKey(key);
    }

    boolean isCached(String key) {
        return hasEntry(key) && items.get(key).retained;
    }

    CacheItem getItem(String key) {
        // Guards against null for the same reason as hasEntry.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        entry(key).status = status;
        PendingLoader.StatusListener listener = cacheListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    void setRetained(String key, boolean retained) {
        entry(key).retained = retained;
    }

    void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /** The stored file, or "" when there is none. */
    String getPath(String key) {
        String path = getItem(key).filePath;
        // Empty rather than null, which matches how writeTo stores a missing path.
        return path != null ? path : "";
    }

    void setPath(String key, String path) {
        entry(key).filePath = path;
    }

    String getDirectory() {
        return new File(MivorioApplication.getInstance().getFilesDir(), "audio_cache").getPath();
    }

    /** A file in the cache folder named after the URL's last segment, unique to the URL. */
    String createPath(String key) {
        // Keeps the text after the last slash and replaces every character other than a letter,
        // digit, dot, underscore or hyphen with an underscore; for example a key ending in "/my
        // song.mp3" gives "my_song.mp3".
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The key's hashCode, as eight hex digits, goes in front of the name, so different URLs
        // with the same last segment get different names unless their hashes match; a negative
        // hash prints in two's complement, for example -1 gives ffffffff.
        return new File(getDirectory(), String.format("%08x_%s", key.hashCode(), name)).getPath();
    }

    /** Copies the other map's entries into this one, replacing entries with the same key. */
    void mergeFrom(AudioCacheMap other) {
        // The CacheItem objects are shared, not copied, so a later change made through either map
        // is seen by both.
        items.putAll(other.items);
    }

    void writeTo(DataOutputStream out) throws IOException {
        // The layout is an entry count, then for each entry the key, the status name, the retained
        // flag, the path (empty for none) and the progress; readFrom must read the fields in
        // exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.retained);
            out.writeUTF(item.filePath != null ? item.filePath : "");
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less gives an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.entry(in.readUTF());
            try {
                // An unknown status name becomes an IOException, so callers report a damaged file
                // instead of failing on an IllegalArgumentException.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.retained = in.readBoolean();
            String path = in.readUTF();
            // Turns the empty string that writeTo uses for a missing path back into null.
            item.filePath = path.length() > 0 ? path : null;
            item.progress = in.readInt();
        }
        return map;
    }
}
