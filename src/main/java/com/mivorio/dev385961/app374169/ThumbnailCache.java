/*
 * Holds one process-wide LRU map from asset path to drawable, sized in bitmap kilobytes. On a
 * miss, decoding is handed to a ThumbnailTask, which fills the map from its worker thread so that
 * later lookups hit.
 */
package com.mivorio.dev385961.app374169;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;

/**
 * The app-wide cache of decoded photos and thumbnails, by asset path.
 */
final class ThumbnailCache {
    private static ThumbnailCache instance;
    private final LruCache<String, BitmapDrawable> drawables;

    private ThumbnailCache() {
        // An eighth of the memory the app may use, counted in kilobytes.
        drawables = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return value.getBitmap().getByteCount() / 1024;
            }
        };
    }

    static synchronized ThumbnailCache getInstance(Context context) {
        // Created lazily under the class lock, so concurrent first calls still share one instance.
        if (instance == null) {
            instance = new ThumbnailCache();
        }
        return instance;
    }

    /**
     * The cached drawable of the asset; or null, when the task decodes it off the main thread
     * and shows it itself.
     */
    BitmapDrawable getDrawable(String assetPath, ThumbnailTask task) {
        BitmapDrawable drawable = drawables.get(assetPath);
        if (drawable == null) {
            // An AsyncTask can execute only once, so each call that misses needs a new task.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        }
        return drawable;
    }

    void put(String assetPath, BitmapDrawable drawable) {
        drawables.put(assetPath, drawable);
    }
}
