/*
 * Loads a saved audio cache map in the background. onHandleIntent takes the file name from the
 * FILENAME extra, reads the map with read and hands it to AudioCacheService, then reports the
 * outcome in a local broadcast whose action ends in the result word. The answer sends the file
 * name back and copies MERGE_AND_DELETE from the request (false when it is absent), so the
 * receiver knows what the load was for.
 */
package com.mivorio.dev385961.app374169;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved cache map from the private file FILENAME, registers it under that name with
 * AudioCacheService, and answers LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.mivorio.dev385961.app374169.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** The map saved in the file; FileNotFoundException when there is none. */
    static AudioCacheMap read(IntentService service, String filename) throws IOException {
        // openFileInput opens a file in the app's private files folder and throws
        // FileNotFoundException when the file is absent; read passes that exception on so callers
        // can tell a missing file from a damaged one.
        DataInputStream in = new DataInputStream(new BufferedInputStream(service.openFileInput(filename)));
        try {
            return AudioCacheMap.readFrom(in);
        } finally {
            // Closing the outer stream also closes the buffered and file streams, including when
            // readFrom fails partway through.
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try {
            // registerCache runs only after a complete read, so a failed read registers nothing.
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent answer = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(PREFIX + "extra.FILENAME", filename);
        answer.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
