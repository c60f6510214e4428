/*
 * Handles one start intent at a time: it reads the track, its asset folder and the sound type from
 * extras named with PREFIX, then broadcasts the outcome locally with the default category.
 * setAsDefault picks the folder and MediaStore flag from the type, opens the source, finds or
 * creates the media entry, copies the bytes into it, and only then makes that entry the default.
 * findOrInsert reuses an entry with the same name and folder, or the same file path before Android
 * 10, so setting one track twice does not add a second entry.
 */
package com.mivorio.dev385961.app374169;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: it copies the track to
 * the shared folder of that kind of sound, finds or adds its MediaStore entry marked as that kind,
 * and sets it as the default. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev385961.app374169.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A type that is neither notification nor alarm is treated as a ringtone by setAsDefault.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            setAsDefault(item, folder, type);
            // No data: the screen's receiver filters on the actions and category alone.
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra("com.mivorio.dev385961.app374169.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setAsDefault(AudioItem item, String folder, int type) throws IOException {
        // Example: TYPE_ALARM picks the alarms folder and IS_ALARM; any other value than
        // notification or alarm picks the ringtones folder and IS_RINGTONE.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String flag = type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.Media.IS_NOTIFICATION
                : type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.Media.IS_ALARM : MediaStore.Audio.Media.IS_RINGTONE;
        // Example: the uri "tracks/bell.mp3" gives the name "bell.mp3"; when its extension yields
        // no type, audio/mpeg is stored.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(flag, true);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        ContentResolver resolver = getContentResolver();
        // The source opens first, so that a track that can't be read leaves no media entry.
        InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : resolver.openInputStream(item.uri.startsWith("/") ? Uri.fromFile(new File(item.uri)) : Uri.parse(item.uri));
        try {
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= 29) {
                // Shared storage is written through the media store from Android 10 on.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // The folder with a trailing slash is both stored and used in the lookup, so a
                // later call finds this entry.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                uri = findOrInsert(values, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                        name, directory + "/");
                out = resolver.openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                File file = new File(dir, name);
                // Before Android 10 the absolute file path identifies the entry, and the lookup
                // below matches on it.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = findOrInsert(values, MediaStore.MediaColumns.DATA + "=?", file.getAbsolutePath());
                out = new FileOutputStream(file);
            }
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // The output is closed even when the copy fails; the exception then skips setting
                // the default.
                out.close();
            }
            // Reached only after every byte has been copied, so the default never points at a
            // partial file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } finally {
            in.close();
        }
    }

    /** The media entry the selection finds, updated with the values, or a new one with them. */
    private Uri findOrInsert(ContentValues values, String selection, String... selectionArgs) throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Only the first matching row is used; it is updated so its flag, title and MIME type
        // match this call.
        Cursor cursor = resolver.query(table, new String[]{MediaStore.MediaColumns._ID}, selection, selectionArgs, null);
        Uri uri = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                uri = Uri.withAppendedPath(table, cursor.getString(0));
                resolver.update(uri, values, null, null);
            }
            // A null cursor is treated like no match, so a new entry is inserted.
            cursor.close();
        }
        if (uri == null) {
            uri = resolver.insert(table, values);
        }
        if (uri == null) {
            // selectionArgs[0] is the file name or path, which names the failed entry in the
            // message.
            throw new IOException("No media entry for " + selectionArgs[0]);
        }
        return uri;
    }
}
