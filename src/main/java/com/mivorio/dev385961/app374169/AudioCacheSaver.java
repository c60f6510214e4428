/*
 * Saves an in-memory audio cache map to disk on request. onHandleIntent looks up the map that
 * AudioCacheService holds under the FILENAME extra, writes it with write into the private file of
 * the same name, and broadcasts SAVED, or ERROR when no map is registered or the write fails. The
 * service can be started with startForegroundService, so onStartCommand moves it to the foreground
 * with a download notification before the request is queued, and onDestroy takes it out again.
 * AudioCacheUpdater reuses startForeground and write.
 */
package com.mivorio.dev385961.app374169;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the private file of that name and answers
 * SAVED or ERROR with FILENAME. It runs in the foreground, as it may be started in the
 * background.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.mivorio.dev385961.app374169.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts a service started with startForegroundService into the foreground. */
    static void startForeground(IntentService service) {
        // Uses the channel id audio_cache as it is; this method does not create that channel. The
        // notification id is shared with AudioCacheUpdater.
        service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    static void write(IntentService service, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier file of this name instead of appending to it.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(service.openFileOutput(filename, MODE_PRIVATE)));
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is queued for onHandleIntent, so the service enters the
        // foreground straight after startForegroundService.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // Saves only a map that is already registered in memory; this method never reads the file.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Starts as ERROR, so a missing map needs no branch of its own.
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent answer = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}
