/*
 * Tracks downloaded audio files in a session map from source URL to local path and status. It
 * starts the downloader, loader, saver and updater services by intent and handles their results
 * through four local broadcast receivers, which onCreate registers and onDestroy removes. A
 * download that starts raises activeCount and holds the service in the foreground; each counted
 * result lowers it, and at zero unsaved changes are saved and the notification dropped. Each
 * status change of the map is rebroadcast and stamps lastChangeTime, which is compared with
 * lastSaveTime to decide whether a save is due.
 */
package com.mivorio.dev385961.app374169;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the audio download cache.
 */
public class AudioCacheService extends Service implements PendingLoader {

    /**
     * Static registry of maps keyed by cache file name, shared by every instance of the service.
     * It stays null until the first registerCache call with a non-empty name, so getCache returns
     * null before then; being a ConcurrentHashMap, it can be read and written from more than one
     * thread.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Wall-clock milliseconds of the last status change, load or merge; hasUnsavedChanges compares
     * it with lastSaveTime, so while both are 0 nothing counts as unsaved.
     */
    private long lastChangeTime;
    /**
     * Set only by a confirmed SAVED result, and then to saveStartTime rather than to the time the
     * result arrives; 0 until the first save of this instance completes.
     */
    private long lastSaveTime;
    /** When the save in progress started; a confirmed save covers the changes made before it. */
    private long saveStartTime;
    /**
     * Obtained in onCreate; every broadcast and receiver here goes through it, so all of this
     * traffic stays inside the app process, and cacheListener needs it set before the map reports
     * a change.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the session cache file, empty until switchCache sets it. It is the default for
     * SAVE_CACHE and LOAD_CACHE requests and is stamped on each download request; a download
     * result counts as the session's own only when its file name equals this.
     */
    String currentFile = "";
    /**
     * A file whose load waits for the running save; each saver result starts its loader and clears
     * it, and startLoader also clears it when that file is loaded directly.
     */
    private String pendingFile = "";
    /**
     * Downloads this service has started and not yet seen end; while above zero the service is
     * held in the foreground. Each result handler lowers it and resets it to 0 if it would go
     * below.
     */
    private int activeCount;
    /**
     * Optional receiver of status changes, called after the local broadcast; skipped while null.
     */
    private PendingLoader.StatusListener listener;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file whose load is running, or empty; startLoader refuses a second load of the
     * same name until a result for it clears this.
     */
    private String loadingFile;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * The same guard for saves: the name of the file being saved, or empty, cleared by any SAVED,
     * CANCELLED or ERROR result that names it.
     */
    private String savingFile;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URLs with a download in flight, or null when there are none; every removal site sets it back
     * to null once it empties. download checks it to answer a repeated request at once, and the
     * result handlers check it to decide whether a result lowers activeCount.
     */
    private Set<String> pendingDownloads;
    /**
     * Built once by getNotificationBuilder and reused, so the download notification keeps its
     * title, channel and flags while only its text and progress change.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handed to each map this service adopts, so deletions the map performs itself surface as a
     * DELETED broadcast on success or as an ERROR broadcast naming the path on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onDeleteResult(String key, String path, boolean success) {
                    if (success) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Session map. Field initialisation creates one before onCreate runs, and onDestroy sets it to
     * null, which is why the public accessors check for null and fall back to empty answers.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Installed on each adopted map. A status change first stamps lastChangeTime, so a later
     * saveIfChanged writes the map; it then goes out as a STATUS_CHANGE broadcast with the status
     * name and the key, and last reaches listener.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev385961.app374169.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev385961.app374169.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev385961.app374169.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Adds, replaces or removes a map under a file name. A null or empty name is ignored, a null
     * map removes the entry, and a second map for the same name replaces the first; for example
     * registerCache("a", m) followed by registerCache("a", null) leaves no entry for "a".
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches != null) {
            if (map != null) {
                caches.put(filename, map);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Reads the flag markNotFound writes into the service's private preferences, answering false
     * for an empty name or an unset flag. The name must not be null, as its length is read first.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Sets the not-found flag for a file name; apply() writes it in the background, so the call
     * does not wait for storage. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder built around this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained first, since cacheListener, the broadcast helpers and the receiver registration
        // below all use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

        // Create Notification channel for Android Oreo+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps download notices silent; the channel id here must match the one
            // getNotificationBuilder uses.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            importance);
            // Hidden on the lock screen and shown with no badge, light or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the EMPTY instance with a fresh one, so the listener attached
        // below goes on a map of this service's own.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }

        // From here on, every status change of the session map is stamped and rebroadcast.
        cache.cacheListener = cacheListener;

        // Register the file downloader receiver as a local broadcast receiver.
        if (downloaderReceiver == null) {
            // One receiver covers all five downloader results; adding the default category lets
            // intents that carry CATEGORY_DEFAULT match the filter.
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev385961.app374169.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev385961.app374169.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev385961.app374169.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev385961.app374169.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev385961.app374169.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register the audio cache saver as a local broadcast receiver.
        if (saverReceiver == null) {
            // Saver results: SAVED, CANCELLED and ERROR.
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev385961.app374169.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev385961.app374169.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev385961.app374169.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared on registration so the first save is not refused as a duplicate of a
                // running one.
                savingFile = "";
            }
        }

        // Register the audio cache loader as a local broadcast receiver.
        if (loaderReceiver == null) {
            // Loader results, including FILE_NOT_FOUND for a cache file that does not exist.
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev385961.app374169.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev385961.app374169.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev385961.app374169.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev385961.app374169.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // The same reset for the load guard.
                loadingFile = "";
            }
        }

        // Register the audio cache updater as a local broadcast receiver.
        if (updaterReceiver == null) {
            // Results of the updater, which records a download in a cache other than the
            // session's.
            IntentFilter filter = new IntentFilter("com.mivorio.dev385961.app374169.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev385961.app374169.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev385961.app374169.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed first, so no result is handled while the map is being saved and
     * released.
     */
    @Override
    public void onDestroy() {
        // Unregister broadcast receivers.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cache is set to null, because startSaver takes the map and registers it
        // under currentFile; nothing starts when currentFile is empty or nothing has changed.
        saveIfChanged();
        if (cache != null) {
            // The map can stay in the static registry after this service is gone, so its listeners
            // are cut to keep it from calling back into a destroyed service.
            cache.cacheListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM only leave the service running, while
     * save and load fall back to currentFile when no FILENAME extra is given.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev385961.app374169.AudioCache.action.START")) {
            // noop - service is started.
        } else if (action.equals("com.mivorio.dev385961.app374169.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, a save starts only when a change is newer than the last
            // confirmed save; without it the save is requested regardless, subject to startSaver's
            // own checks.
            boolean onlyIfNeeded = intent.getBooleanExtra("com.mivorio.dev385961.app374169.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfNeeded || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev385961.app374169.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // startLoader drops an empty name and a second load of the file already loading.
            startLoader(filename);
        } else if (action.equals("com.mivorio.dev385961.app374169.AudioCache.action.SET_ITEM")) {
            // noop
        } else if (action.equals("com.mivorio.dev385961.app374169.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev385961.app374169.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev385961.app374169.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev385961.app374169.extra.AUTOPLAY_INTENT");
            // The boolean result is not passed back; clients learn the outcome from the local
            // broadcasts.
            download(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev385961.app374169.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.FROM_URI");
            // deleteCache's result is likewise dropped; success shows up as a DELETED broadcast.
            deleteCache(url);
        }
        // Not sticky: if the process is killed, the system does not recreate the service unless
        // start requests are still pending.
        return Service.START_NOT_STICKY;
    }

    /** {@inheritDoc} */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    /**
     * Delete a cached audio file.
     *
     * @param url the URL the file was downloaded from.
     * @return <code>true</code> if the deletion was initiated; <code>false</code>
     *         if not.
     */
    public boolean deleteCache(final String url) {
        // Returns false when the service is destroyed, the URL is empty, the device is offline or
        // the URL has no stored download. An entry with no path counts as done and returns true
        // with nothing changed.
        if (cache == null
            || url == null || url.length() <= 0
            || !NetworkUtils.isOnline()
            || !cache.isCached(url)) {
            return false;
        }

        // URLs are the map's keys.
        final String filename = url;
        final String path = cache.getPath(filename);

        if (path == null || path.length() <= 0) {
            return true;
        }

        // With the file present, deletion runs in a FileDeleteTask and the entry is reset to READY
        // and not retained only in its callback; true then means only that the task was started.
        final File file = new File(path);
        if (file.exists()) {
            FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onFinished(boolean success) {
                    if (success) {
                        cache.setRetained(filename, false);
                        cache.setStatus(filename, CacheItem.CacheStatus.READY);
                        broadcastDeleted(filename, path);
                    } else {
                        broadcastFileError(filename, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            deleter.execute(path);
            return true;
        }

        // The file is already gone: the entry is reset at once and no DELETED broadcast is sent.
        cache.setRetained(filename, false);
        cache.setStatus(filename, CacheItem.CacheStatus.READY);
        return true;
    }

    /**
     * Get information about an item in the cache.
     *
     * @param filename the incoming URL of a file.
     * @return the cache item.
     */
    @Override
    public CacheItem getItem(String filename) {
        // After onDestroy this answers CacheItem.empty() rather than null.
        return cache != null ? cache.getItem(filename) : CacheItem.empty();
    }

    /**
     * Return <code>true</code> if a download from the specified URL is
     * in the cache.
     *
     * @param filename the incoming URL of a downloaded file.
     * @return <code>true</code> if the URL has been added to the cache;
     *         <code>false</code> if not.
     */
    @Override
    public boolean hasEntry(String filename) {
        return cache != null && cache.hasEntry(filename);
    }

    /**
     * Return <code>true</code> if a download from the specified URL has been
     * successfully downloaded and stored.
     *
     * @param filename the incoming URL of a downloaded file.
     * @return <code>true</code> if the file has been downloaded.
     */
    @Override
    public boolean isCached(String filename) {
        return cache != null && cache.isCached(filename);
    }

    /**
     * Get the local path of a downloaded file.
     *
     * @param filename the incoming URL of a downloaded file.
     * @return the path to the stored file or empty string if it has not downloaded.
     */
    @Override
    public String getPath(String filename) {
        // Answers "" once the map has been released.
        return cache != null ? cache.getPath(filename) : "";
    }

    /**
     * The file on storage for a cache entry's file path; a relative path lies in the cache
     * folder.
     */
    String getCachedFilePath(String filePath) {
        // Relative paths are resolved against the map's folder; absolute paths, and any path once
        // the map is gone, come back unchanged. For example, with getDirectory() returning "/d",
        // "a.mp3" becomes "/d/a.mp3" while "/x/a.mp3" stays as it is.
        File file = new File(filePath);
        return file.isAbsolute() || cache == null ? filePath : new File(cache.getDirectory(), filePath).getPath();
    }

    /** Stores where playback of a track resumes, in milliseconds; 0 starts it from the beginning. */
    void savePosition(String url, int position) {
        // Kept in the same preferences file as the not-found flags, under "position_" plus the
        // URL; a null URL is ignored and apply() writes in the background.
        if (url != null) {
            getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit()
                    .putInt("position_" + url, position).apply();
        }
    }

    /**
     * Queue a download to the media cache.
     *
     * @param filename the incoming URL of a downloaded file.
     * @return <code>true</code> the file is cached, it is queued, or it queued successfully.
     */
    public boolean enqueueDownload(String filename) {
        // Plain queueing with no overwrite and no autoplay, so a URL whose stored file still
        // exists is answered with ALREADY_IN_CACHE rather than fetched again.
        return download(filename, false, false, null);
    }

    /**
     * Set retained status for a downloaded file.
     */
    public void setRetained(String filename, boolean value) {
        if (cache != null) {
            cache.setRetained(filename, value);
        }
    }

    public void setStatus(String filename, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(filename, status);
        }
    }

    /**
     * Writes download progress into the session map; ignored after onDestroy.
     */
    public void setProgress2(String filename, int value) {
        if (cache != null) {
            cache.setProgress(filename, value);
        }
    }

    /**
     * Creates the set on first use; adding a URL already present leaves it unchanged.
     */
    private void addPending(String filename) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(filename);
    }

    /**
     * Both values are wall-clock milliseconds, and lastSaveTime is set only when a SAVED result
     * arrives, to the time that save started. A change at 5000 after a save started at 4000 counts
     * as unsaved; after a save started at 6000 it does not.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves to currentFile; startSaver ignores an empty name, so nothing is saved before
     * switchCache has named the session file.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Ongoing, so it cannot be swiped away while downloads run, and alert-once, so the later
     * progress updates made through the same builder stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Start downloading a file and cache it.
     *
     * @param url the incoming URL of a downloaded file.
     * @param overwrite if <code>true</code>, overwrite if already downloaded.
     * @param autoplay if <code>true</code>, autoplay file when downloaded.
     * @return <code>true</code> the file is already downloaded or it queued successfully.
     */
    public boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // Checked before anything else, so a repeated request for a URL in flight returns true
        // without being counted or started twice; isPending itself copes with a null URL.
        if (isPending(url)) {
            return true;
        }

        if (cache == null || url == null || url.length() <= 0) {
            return false;
        }

        // A cached entry is reused only if its file still exists: the entry is set READY and
        // ALREADY_IN_CACHE carries the stored path. An entry whose file has vanished falls through
        // and is fetched again, as is any URL when overwrite is set.
        if (!overwrite && cache.isCached(url)) {
            String path = cache.getPath(url);
            if (new File(path).exists()) {
                cache.setStatus(url, CacheItem.CacheStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev385961.app374169.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev385961.app374169.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev385961.app374169.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        // Offline requests fail before anything is counted, so activeCount and the notification
        // stay untouched.
        boolean online = NetworkUtils.isOnline();
        if (!online) {
            return false;
        }

        // Only a download that starts is counted and shown, as only its result lowers the count.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Progress updates post under the same id, so they replace this notification rather than
        // add another.
        final int notificationId = R.id.audio_download_notification;
        // Raised before startForeground; each counted result lowers it again. Two downloads raise
        // it to 2; the first result leaves 1 and the service in the foreground, and the second
        // reaches 0, saves and drops the notification.
        ++activeCount;
        startForeground(notificationId, notification);

        // QUEUED passes through cacheListener, so clients hear of the request before the
        // downloader starts.
        cache.setStatus(url, CacheItem.CacheStatus.QUEUED);
        File parent = new File(cache.getDirectory());
        // Creates the cache folder if needed; the result of mkdirs is not checked.
        parent.mkdirs();

        // The map chooses the target path and stores it; the downloader is given the path read
        // back from the map.
        String path = cache.createPath(url);
        cache.setPath(url, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev385961.app374169.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev385961.app374169.extra.TO_PATH", cache.getPath(url));
        intent.putExtra("com.mivorio.dev385961.app374169.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev385961.app374169.extra.AUTOPLAY", autoplay);
        // Tags the download with the session file it was requested under; FileDownloaderReceiver
        // compares this tag with currentFile to tell the session's own downloads from those of
        // another session.
        intent.putExtra("com.mivorio.dev385961.app374169.extra.AUDIO_CACHE_FILENAME", currentFile);
        long timestamp = System.currentTimeMillis();
        // Request time in wall-clock milliseconds.
        intent.putExtra("com.mivorio.dev385961.app374169.extra.TIMESTAMP", timestamp);
        if (autoplayIntent != null) {
            intent.putExtra("com.mivorio.dev385961.app374169.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.mivorio.dev385961.app374169.extra.OVERWRITE", false);
        ArrayList<String> prohibitedTypes = new ArrayList<>();
        // HTML is listed as an unacceptable type, next to the audio Accept header set above.
        prohibitedTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev385961.app374169.extra.UNACCEPTABLE_MIME_TYPES", prohibitedTypes);
        startService(intent);

        // Marked pending after the downloader is asked to start; its results arrive later as local
        // broadcasts.
        addPending(url);

        return true;
    }

    /**
     * False for a null URL or when nothing is pending.
     */
    final boolean isPending(String filename) {
        return pendingDownloads != null && filename != null && pendingDownloads.contains(filename);
    }

    /**
     * Switch the session cache.
     * <p>
     * Call this method instead of directly setting {@link AudioCacheService#cache}
     * to make sure that the configured listeners are also updated.
     * <p>
     * If <code>merge</code> is <code>true</code>, the entries of the current cache are merged
     * into the new map.
     *
     * @param filename the filename for this cache.
     * @param merge if <code>true</code> merge the new cache with the existing cache.
     */
    void switchCache(String filename, boolean merge) {
        // Adopts the map registered under the name, or, when there is none, creates, registers and
        // loads one. An existing map gets this service's listeners and, with merge set, receives
        // the entries of the map being left; merging a map into itself is skipped. currentFile is
        // set last in both cases.
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.cacheListener = cacheListener;
            registerCache(filename, cache);
            // The LOADED result is matched against currentFile, which the last line of this method
            // sets to this name.
            startLoader(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.cacheListener = cacheListener;
            if (merge && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        currentFile = filename;
    }

    /**
     * Load and restore the saved cache.
     *
     * @param filename the filename for this cache.
     */
    void startLoader(String filename) {
        // Ignores null or empty names and a second load of the file already loading. For example,
        // two LOAD_CACHE requests for "a" start one load; once its result clears loadingFile, a
        // third request starts another.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev385961.app374169.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);

            // A direct load satisfies a waiting load of the same file.
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Save this cache to interal storage.
     *
     * @param filename the filename for this cache.
     */
    void saveCache(String filename) {
        // Saves the session map under the given name, which need not be currentFile.
        startSaver(filename, cache);
    }

    private void startSaver(String filename, AudioCacheMap current) {
        // Skips an empty name, a missing map and a file already being saved. The map is registered
        // under the name before the saver starts, and the start time is kept so a later SAVED
        // result can move lastSaveTime to it.
        if (filename != null && filename.length() > 0 && current != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, current);
            intent.putExtra("com.mivorio.dev385961.app374169.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on Android O and later and startService
            // before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Reports a cancelled load or save of the named cache file.
     */
    void broadcastCancelled(final String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev385961.app374169.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev385961.app374169.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports that a cache file has been loaded into, or merged with, the session map.
     */
    void broadcastLoaded(final String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev385961.app374169.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev385961.app374169.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a removed download with its source URL and former path.
     */
    void broadcastDeleted(final String url, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev385961.app374169.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev385961.app374169.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev385961.app374169.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a finished download with its source URL and stored path.
     */
    void broadcastDownloaded(final String url, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev385961.app374169.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev385961.app374169.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev385961.app374169.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An ERROR with an empty FILE extra and no message, for failures not tied to one file.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev385961.app374169.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev385961.app374169.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An ERROR naming the file and carrying a readable message.
     */
    void broadcastFileError(final String filename, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev385961.app374169.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev385961.app374169.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev385961.app374169.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A receiver for the results of saving the audio cache map
     * to internal storage.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Each result is ignored unless it names the file being saved, so a late result for an
         * earlier save cannot clear the guard of the current one. Each accepted result frees the
         * guard and starts any load that waited for the save.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev385961.app374169.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Uses the save's start time, so a change made while the save ran still counts
                    // as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    // A load that waited for this save starts now; startLoader clears pendingFile
                    // itself when it starts the load, and the next line clears it even when
                    // startLoader refuses.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev385961.app374169.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // lastSaveTime is left as it was, so the changes still count as unsaved and
                    // the next saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev385961.app374169.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // As with a cancel, lastSaveTime stays and a later saveIfChanged retries.
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }

        /**
         * Tells clients that the named cache file has been written.
         */
        private void broadcastSaved(final String key) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev385961.app374169.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev385961.app374169.extra.FILENAME", key);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * A receiver for the results of loading the audio cache map from
     * internal storage.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * A LOADED result takes one of three paths: with MERGE_AND_DELETE the loaded map absorbs
         * the session map, takes its place and its file is removed; a load of the session file is
         * adopted through switchCache; a load of any other file only frees the load guard. The
         * other results act only when they name the file loading, except FILE_NOT_FOUND for a
         * merge load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev385961.app374169.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.FILENAME");
                boolean deleteOnComplete = intent.getBooleanExtra("com.mivorio.dev385961.app374169.extra.MERGE_AND_DELETE", false);
                if (deleteOnComplete) {
                    // Merge the loaded cache with the current one, then delete its file.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                        // Merging needs a map registered under the loaded file's name; without one
                        // the result changes nothing.
                        AudioCacheMap merging = getCache(filename);
                        if (merging != null) {
                            if (merging != null) {
                                merging.deleteListener = deleteListener;
                                merging.cacheListener = cacheListener;
                                if (merging != cache && cache != null) {
                                    // The session map's entries are merged into the loaded map,
                                    // which then becomes the session map and is registered under
                                    // the session file name.
                                    merging.mergeFrom(cache);
                                }
                                cache = merging;
                                registerCache(currentFile, cache);
                            }
                            // getFileStreamPath resolves the name in the app's private files
                            // folder; a missing file is skipped and the delete task's result is
                            // not used.
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onFinished(boolean success) {
                                        // Result is ignored.
                                    }
                                });
                                deleter.execute(path);
                            }
                            // Flagged as not found and dropped from the registry, so isNotFound
                            // reports true for it afterwards and getCache no longer returns its
                            // map.
                            markNotFound(AudioCacheService.this, filename);
                            if (caches != null && filename.length() > 0) {
                                caches.remove(filename);
                            }
                            // Counts as a change, so the next saveIfChanged writes the merged map
                            // to the session file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                } else if (filename != null && filename.length() > 0 && filename.equals(currentFile)) {
                    // With merge set, the in-memory session entries are merged into the map
                    // registered under this name before it becomes the session map.
                    switchCache(filename, true);
                    if (filename.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    // A freshly loaded map counts as changed, so the next saveIfChanged writes it
                    // back.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFile = "";
                } else if (!deleteOnComplete && filename != null && filename.equals(loadingFile)) {
                    // A load of a file that is not the session file is not taken up, but it has
                    // ended, so the file may be loaded again.
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev385961.app374169.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.FILENAME");
                // A cancelled load is reported only for the file loading.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev385961.app374169.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.FILENAME");
                boolean deleteOnComplete = intent.getBooleanExtra("com.mivorio.dev385961.app374169.extra.MERGE_AND_DELETE", false);
                // For a merge load a missing file is only flagged and no error is sent; for the
                // file loading, an ERROR is broadcast and the guard freed.
                if (deleteOnComplete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev385961.app374169.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.FILENAME");
                boolean deleteOnComplete = intent.getBooleanExtra("com.mivorio.dev385961.app374169.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped; others are reported only for the file
                // loading.
                if (!deleteOnComplete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }

    }

    /**
     * A receiver for the progress and results of audio file downloads
     * performed by the file downloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * current is true when the download was requested under the session file. A result from
         * another session is still handled when the session map already has an entry for its URL;
         * otherwise DOWNLOADING, PROGRESS, CANCELLED and ERROR are dropped, while DOWNLOADED is
         * still handed to the updater below.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            final String filename = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.AUDIO_CACHE_FILENAME");
            final boolean current = filename != null && filename.equals(currentFile);

            if ("com.mivorio.dev385961.app374169.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (!current && !cache.hasEntry(url)) {
                        return;
                    }
                    String path = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.TO_PATH");
                    cache.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                    // Marks the URL pending, so a new download request for it returns at once
                    // while it runs.
                    addPending(url);
                    broadcastDownloading(url, path);
                }
            }
            if ("com.mivorio.dev385961.app374169.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
                // Applied to the session map only when the download belongs to it or the map knows
                // the URL; the entry is retained and set DOWNLOADED.
                if (current || cache.hasEntry(url)) {
                    String path = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.TO_PATH");
                    cache.setRetained(url, true);
                    cache.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev385961.app374169.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // The autoplay intent is read from the result's extras.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev385961.app374169.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent throws CanceledException; it is
                                // ignored so the rest of the result is still handled.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }
                    // A result lowers activeCount only when it was counted: a session download or
                    // one still pending. A result for another session's URL that is not pending
                    // leaves the count unchanged.
                    boolean decrement = true;
                    if (!current && !isPending(url)) {
                        // This download was not counted by this service.
                        decrement = false;
                    }
                    // The URL leaves the pending set, and an emptied set goes back to null.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(url, path);
                    if (decrement) {
                        --activeCount;
                        // At zero, unsaved changes are saved and stopForeground(true) removes the
                        // notification along with the foreground state.
                        if (activeCount <= 0) {
                            activeCount = 0; // just in case
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download tagged with another session file is passed to the updater, whether or
                // not the block above also recorded it in the session map.
                if (!current) {
                    String path = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.TO_PATH");
                    // Without a file name, URL or path there is nothing to record, so the result
                    // goes no further.
                    if (filename == null || filename.isEmpty()
                            || url == null || url.isEmpty()
                            || path == null || path.isEmpty()) {
                        return;
                    }
                    // Let the updater record the download in the cache it belongs to.
                    Intent msg = new Intent("com.mivorio.dev385961.app374169.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // All extras of the result are copied first, so the autoplay flag and
                        // intent go along; the next three lines set the file name, key and path
                        // explicitly.
                        msg.putExtras(intent.getExtras());
                    }
                    msg.putExtra("com.mivorio.dev385961.app374169.extra.AUDIO_CACHE_FILENAME", filename);
                    msg.putExtra("com.mivorio.dev385961.app374169.extra.KEY", url);
                    msg.putExtra("com.mivorio.dev385961.app374169.extra.PATH", path);
                    // Started through ContextCompat.startForegroundService, as the saver is.
                    ContextCompat.startForegroundService(AudioCacheService.this, msg);
                }
            } else if ("com.mivorio.dev385961.app374169.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (!current && !cache.hasEntry(url)) {
                        return;
                    }
                    // Byte counts default to 0 when the extras are missing.
                    long progress = intent.getLongExtra("com.mivorio.dev385961.app374169.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev385961.app374169.extra.TOTAL_BYTES", 0);
                    // The notification shows only the last path segment, split at '/' or, when
                    // there is none, at '\\'. For example "/d/x/song.mp3" shows "song.mp3", and a
                    // path with neither separator is shown whole.
                    String filename2 = "";
                    String path = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.TO_PATH");
                    if (path != null) {
                        filename2 = path;
                        int i = path.lastIndexOf('/');
                        if (i < 0) {
                            i = path.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            filename2 = path.substring(i + 1);
                        }
                    }
                    // With indeterminate false, the bar has total as its maximum and fills to
                    // progress.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename2)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    int id = R.id.audio_download_notification;
                    // Posted under the foreground notification's id, so the same notification is
                    // updated in place.
                    notificationManager.notify(id, notification);
                }
            } else if ("com.mivorio.dev385961.app374169.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (!current && !cache.hasEntry(url)) {
                        return;
                    }

                    // Marks the entry CANCELLED; the count is lowered only for a counted download,
                    // as for DOWNLOADED.
                    cache.setStatus(url, CacheItem.CacheStatus.CANCELLED);
                    if (current || isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0; // just in case
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev385961.app374169.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (!current && !cache.hasEntry(url)) {
                        return;
                    }
                    // Marks the entry ERROR; the downloader's message is rebroadcast when there is
                    // one, otherwise a plain error.
                    cache.setStatus(url, CacheItem.CacheStatus.ERROR);
                    String message = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(message);
                    } else {
                        broadcastError();
                    }
                    // The same counted-download rule as for DOWNLOADED.
                    if (current || isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0; // just in case
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

        /**
         * Sends an ERROR broadcast carrying the downloader's message text in its FILE extra.
         */
        private void broadcastErrorMessage(final String message) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev385961.app374169.AudioCache.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev385961.app374169.extra.FILE", message);
            broadcastManager.sendBroadcast(intent);
        }

        /**
         * Reports a running download with its URL and target path.
         */
        private void broadcastDownloading(final String key, final String path) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev385961.app374169.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev385961.app374169.extra.FROM_URI", key);
            intent.putExtra("com.mivorio.dev385961.app374169.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * A receiver for the results of the audio cache updater, which records
     * downloads in an audio cache that is not the current cache.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Results are keyed by the KEY extra, the URL. SAVED fires any autoplay intent and
         * broadcasts DOWNLOADED whether or not the URL is pending, but lowers activeCount only for
         * a pending URL; CANCELLED and ERROR only clear a pending URL and lower the count, with no
         * broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev385961.app374169.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev385961.app374169.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev385961.app374169.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent throws CanceledException, which is
                                // ignored.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }
                    // Only a pending URL was counted, so only then is the count lowered; clients
                    // get DOWNLOADED in both branches.
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0; // just in case
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
            } else if ("com.mivorio.dev385961.app374169.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.KEY");
                // Results for URLs that are not pending are ignored.
                if (url != null && url.length() > 0 && isPending(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // At zero, unsaved changes are saved and the service leaves the foreground, as
                    // in the downloader receiver.
                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0; // just in case
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev385961.app374169.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev385961.app374169.extra.KEY");
                if (url != null && url.length() > 0 && isPending(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0; // just in case
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
