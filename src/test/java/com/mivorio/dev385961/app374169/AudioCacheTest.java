/*
 * Drives the cache service under Robolectric against a local HTTP server. Each test starts service
 * actions by intent, lets the host deliver pending work, and checks broadcasts, files,
 * notifications and cache entries. Broadcasts are captured as short strings so that their contents
 * can be asserted. await polls because downloads finish on other threads.
 */
package com.mivorio.dev385961.app374169;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The audio download cache: downloads, deletes, and its saved and merged files. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PREFIX = "com.mivorio.dev385961.app374169.";
    /**
     * Served as the audio body. The downloaded file must equal it byte for byte, and its length is
     * the expected final progress.
     */
    private static final byte[] AUDIO = new byte[50000];
    /**
     * Each captured broadcast, as the last word of its action plus any status, in arrival order.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Context app;
    private ServiceHost host;
    private AudioCacheService cache;
    private LocalServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost();
        cache = host.get(AudioCacheService.class);
        // Two pages: a 200 audio/mpeg file, and an HTML page at an .mp3 path that must end in an
        // error.
        server = new LocalServer().page("/bhajan.mp3", 200, "audio/mpeg", AUDIO).page("/page.mp3", "text/html", "<html>moved</html>");
        url = server.url("/bhajan.mp3");
        IntentFilter filter = new IntentFilter();
        // Listing the default category lets intents that carry it still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String result : new String[]{"STATUS_CHANGE", "ALREADY_IN_CACHE", "CANCELLED", "LOADED", "DELETED", "DOWNLOADED",
                "DOWNLOADING", "SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + result);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra(PREFIX + "extra.STATUS");
                // For example, STATUS_CHANGE with status QUEUED is recorded as "STATUS_CHANGE
                // QUEUED", and DOWNLOADED with no status as "DOWNLOADED".
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private static IntentFilter progressFilter() {
        IntentFilter filter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Polls up to 200 times at 25 ms, about five seconds, delivering pending host work between
     * checks. It fails if the condition still does not hold.
     */
    private void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            host.deliver();
        }
        assertTrue(done.getAsBoolean());
    }

    private void start(String action, String extra, String value) throws Exception {
        // The action and the extra name are both built under the package prefix, as with DOWNLOAD
        // and FROM_URI.
        app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra." + extra, value));
        host.deliver();
    }

    @Test
    public void aDownloadIsStoredInTheCacheFolderWithItsProgressShown() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> progress = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Snapshots the download notification at each progress broadcast, so the last one
                // can be inspected afterwards.
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progressFilter());
        start("DOWNLOAD", "FROM_URI", url);
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        await(() -> cache.isCached(url));
        // containsAll ignores order and extra broadcasts; only these four have to be present.
        assertTrue(broadcasts.containsAll(java.util.Arrays.asList("STATUS_CHANGE QUEUED", "DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED")));
        File file = new File(cache.getPath(url));
        assertEquals(new File(cache.cache.getDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(url).status);
        // The final progress notification must show the whole 50000 bytes and the file's name.
        Notification last = progress.get(progress.size() - 1);
        assertEquals(AUDIO.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(file.getName(), last.extras.getString(Notification.EXTRA_TEXT));
        // Once the download is done, no notification remains.
        assertEquals(0, shadowOf(notifications).size());

        broadcasts.clear();
        // A second request for a cached URL only answers ALREADY_IN_CACHE and leaves the
        // foreground state.
        start("DOWNLOAD", "FROM_URI", url);
        assertEquals("ALREADY_IN_CACHE", broadcasts.get(broadcasts.size() - 1));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aPageInsteadOfAudioEndsInError() throws Exception {
        String page = server.url("/page.mp3");
        start("DOWNLOAD", "FROM_URI", page);
        // The HTML response must end the entry in ERROR, with no file left at the path the cache
        // would use.
        await(() -> cache.getItem(page).status == CacheItem.CacheStatus.ERROR);
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.cache.createPath(page)).exists());
    }

    @Test
    public void offlineNothingIsDownloaded() throws Exception {
        // With no active network, the request must be refused before any entry, HTTP hit or
        // foreground notification exists.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start("DOWNLOAD", "FROM_URI", url);
        assertFalse(cache.hasEntry(url));
        assertEquals(0, server.hits.get());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void cancelStopsADownloadInProgress() throws Exception {
        // The latch holds back the server's response, so the cancel arrives while the download is
        // in flight.
        server.gate = new CountDownLatch(1);
        start("DOWNLOAD", "FROM_URI", url);
        // Waiting for the first hit makes sure the request reached the server before cancelling.
        await(() -> server.hits.get() == 1);
        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", url));
        host.deliver();
        // Releasing the gate lets the transfer go on, so the downloader can act on the cancel.
        server.gate.countDown();
        await(() -> cache.getItem(url).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.cache.createPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
        start("DOWNLOAD", "FROM_URI", url);
        await(() -> cache.isCached(url));
        File file = new File(cache.getPath(url));
        start("DELETE", "FROM_URI", url);
        await(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        // Deleting resets the entry to READY rather than removing it.
        assertEquals(CacheItem.CacheStatus.READY, cache.getItem(url).status);
    }

    @Test
    public void theCacheIsSavedAndComesBackWithTheScreensFileMergedIn() throws Exception {
        // Makes audio_cache.dat the current file before any entries are changed.
        cache.switchCache("audio_cache.dat", false);
        host.deliver();
        cache.cache.setPath(url, "/music/bhajan.mp3");
        cache.setRetained(url, true);
        // Called directly rather than through the host, so the save starts before the status
        // change below.
        cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "audio_cache.dat"), 0, 1);
        // The status change follows within a few milliseconds, while the save is expected to still
        // be running.
        Thread.sleep(5);
        cache.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
        host.deliver();
        assertTrue(broadcasts.contains("SAVED"));
        // The change came while the save ran, so it still counts as unsaved.
        broadcasts.clear();
        // ONLY_IF_CHANGED must still lead to a save, which SAVED appearing again confirms.
        app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        host.deliver();
        assertTrue(broadcasts.contains("SAVED"));
        host.stop(AudioCacheService.class);
        AudioCacheService.registerCache("audio_cache.dat", null);

        // A separate map, written under the screen's own file name, holds one retained entry to be
        // merged.
        AudioCacheMap screen = new AudioCacheMap(null);
        screen.setRetained("http://old/aarti.mp3", true);
        DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio44562_cache.dat", Context.MODE_PRIVATE));
        screen.writeTo(out);
        out.close();

        ServiceHost fresh = new ServiceHost();
        AudioCacheService.registerCache("Audio44562_cache.dat", null);
        AppStartTest.bindAudioServices(fresh);
        AudioCacheService service = fresh.get(AudioCacheService.class);
        // Building the audio screen binds the services, which must load the saved cache and merge
        // the screen's file into it.
        Robolectric.buildActivity(Audio44562.class).setup();
        fresh.deliver();
        // The session keeps audio_cache.dat as its current file and holds both the saved entry,
        // with its path, and the merged one. The screen's file is deleted and marked as not found.
        assertEquals("audio_cache.dat", service.currentFile);
        assertTrue(service.isCached(url));
        assertEquals("/music/bhajan.mp3", service.getPath(url));
        assertTrue(service.isCached("http://old/aarti.mp3"));
        assertFalse(app.getFileStreamPath("Audio44562_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio44562_cache.dat"));
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedInThatCachesFile() throws Exception {
        // A completion naming earlier_cache.dat as its cache file instead of the current one.
        Intent done = new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.FROM_URI", url).putExtra(PREFIX + "extra.TO_PATH", "/music/bhajan.mp3")
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "earlier_cache.dat");
        LocalBroadcastManager.getInstance(app).sendBroadcast(done);
        host.deliver();
        // The current cache must stay untouched; the record goes into the other file, which is
        // read back through the loader.
        assertFalse(cache.hasEntry(url));
        AudioCacheMap earlier = AudioCacheLoader.read(Robolectric.buildIntentService(AudioCacheLoader.class).create().get(), "earlier_cache.dat");
        assertTrue(earlier.isCached(url));
        assertEquals("/music/bhajan.mp3", earlier.getPath(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, earlier.getStatus(url));
        // The DOWNLOADED result is still broadcast.
        assertTrue(broadcasts.contains("DOWNLOADED"));
    }

    @Test
    public void aFileThatIsNotTheSessionsCanBeLoadedAgain() throws Exception {
        DataOutputStream out = new DataOutputStream(app.openFileOutput("earlier_cache.dat", Context.MODE_PRIVATE));
        new AudioCacheMap(null).writeTo(out);
        out.close();
        start("LOAD_CACHE", "FILENAME", "earlier_cache.dat");
        AudioCacheService.registerCache("earlier_cache.dat", null);
        // After the name is registered, a second LOAD_CACHE must still leave a cache available
        // under that name.
        start("LOAD_CACHE", "FILENAME", "earlier_cache.dat");
        assertNotNull(AudioCacheService.getCache("earlier_cache.dat"));
    }
}
