/*
 * Records one finished download in a cache file. For the SET_DOWNLOADED action it uses the map
 * registered under AUDIO_CACHE_FILENAME, or else reads that file, or else starts an empty map. It
 * then sets the KEY entry's path, retained flag and DOWNLOADED status and writes the whole map
 * back with AudioCacheSaver.write. The answer is a copy of the request with a new action, so every
 * extra of the request reaches the receiver.
 */
package com.mivorio.dev385961.app374169;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME when that is not
 * the current cache, and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.mivorio.dev385961.app374169.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Enters the foreground before queuing, with the same notification that AudioCacheSaver
        // uses.
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "ERROR";
        // Any other action skips the work and answers ERROR.
        if ((PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing file is not an error here: the first recorded download starts
                        // a fresh map.
                        map = new AudioCacheMap(null);
                    }
                }
                map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
                map.setRetained(key, true);
                // When the map is the registered one, setStatus also notifies its cacheListener; a
                // map read from the file has no listener.
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // The whole map is rewritten, so the file keeps every entry and not only this one.
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
        }
        Intent answer = new Intent(intent);
        // Clears the component copied from the request, so the answer is matched by its action
        // alone.
        answer.setComponent(null);
        answer.setAction(PREFIX + "AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
