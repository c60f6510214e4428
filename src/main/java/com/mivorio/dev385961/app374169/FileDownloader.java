/*
 * Runs HTTP downloads requested by start intents on a single worker thread, so requests run one
 * after another in the order they arrive. onStartCommand records each URL in downloads and queues
 * a job for it. A cancel intent or onDestroy sets the URL's flag, which download checks before it
 * starts and after every buffer read. Each outcome is broadcast locally, with the request's URL,
 * path and cache name copied in by result, and the service stops itself when a finished job leaves
 * no other URL pending.
 */
package com.mivorio.dev385961.app374169;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR in local broadcasts. The CANCEL action stops the download of
 * FROM_URI.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "com.mivorio.dev385961.app374169.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    /**
     * With a single thread, a second request waits until the first download has ended.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Downloads queued or running, by URL; true once cancelled. */
    private final Map<String, Boolean> downloads = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // A null intent is ignored. START_NOT_STICKY on every path means the system does not
        // recreate the service to redeliver lost work.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        final String url = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Only a known URL is marked, so cancelling an unknown or finished URL adds no entry
            // that would keep the map non-empty.
            if (url != null && downloads.containsKey(url)) {
                downloads.put(url, true);
            }
            return START_NOT_STICKY;
        }
        if (url != null) {
            // Recording false before queueing lets a cancel that arrives while the job still waits
            // make the job skip entirely.
            downloads.put(url, false);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent, url);
                    // The entry is removed after the job so that the emptiness test sees only
                    // other work. stopSelf(startId) does nothing when a newer start request has
                    // arrived since.
                    downloads.remove(url);
                    if (downloads.isEmpty()) {
                        stopSelf(startId);
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Marks every pending and running URL cancelled. The running loop stops at its next read,
        // and queued jobs, which shutdown still lets run, report CANCELLED.
        for (String url : downloads.keySet()) {
            downloads.put(url, true);
        }
        worker.shutdown();
        super.onDestroy();
    }

    private boolean isCancelled(String url) {
        // A URL with no entry counts as not cancelled.
        return Boolean.TRUE.equals(downloads.get(url));
    }

    private void download(Intent request, String url) {
        String path = request.getStringExtra(PREFIX + "extra.TO_PATH");
        File file = new File(path);
        // A job cancelled while queued reports CANCELLED without opening a connection or creating
        // the file.
        if (isCancelled(url)) {
            send(request, "CANCELLED", null);
            return;
        }
        send(request, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Allows 15 s each for connecting and between reads. A timeout raises an IOException
            // and so leads to an ERROR broadcast.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            // Any status other than 200 becomes an IOException, and its message is carried by the
            // ERROR broadcast.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Each refused entry is tested as a prefix of the lowercased Content-Type, so entries
            // must be lowercase. For example, text/html matches text/html; charset=utf-8, and the
            // download fails before the file is created.
            if (type != null && refused != null) {
                for (String mime : refused) {
                    if (type.toLowerCase().startsWith(mime)) {
                        throw new IOException("Unacceptable type " + type + " for " + url);
                    }
                }
            }
            // This is -1 when the server sends no length, and progress broadcasts then carry -1 as
            // the total.
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                int read;
                // The cancel check comes before the write, so the buffer read when the cancel
                // landed is dropped.
                while ((read = in.read(buffer)) != -1) {
                    if (isCancelled(url)) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    long now = System.currentTimeMillis();
                    // Sends at most one PROGRESS broadcast per 250 ms. The first read always
                    // reports, because lastReport starts at 0.
                    if (now - lastReport >= 250) {
                        lastReport = now;
                        sendProgress(request, done, total);
                    }
                }
            } finally {
                // The streams are closed whether or not the loop throws, before the file may be
                // deleted below.
                in.close();
                out.close();
            }
            // A cancelled download deletes its partial file before reporting.
            if (isCancelled(url)) {
                file.delete();
                send(request, "CANCELLED", null);
                return;
            }
            // The final report always has a total. When no length was known, the total is set to
            // the bytes received, for example 40000 of 40000.
            sendProgress(request, done, total < 0 ? done : total);
            send(request, "DOWNLOADED", null);
        } catch (IOException | RuntimeException e) {
            // Any failure deletes the partial file and sends ERROR with the exception's message,
            // which may be null.
            file.delete();
            send(request, "ERROR", e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent progress = result(request, "PROGRESS");
        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
    }

    private void send(Intent request, String what, String message) {
        Intent intent = result(request, what);
        // Only the DOWNLOADED broadcast passes on the autoplay flag and intent, which default to
        // false and null.
        if ("DOWNLOADED".equals(what)) {
            intent.putExtra(PREFIX + "extra.AUTOPLAY", request.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
            intent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", (android.os.Parcelable) request.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT"));
        }
        if (message != null) {
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** A broadcast about the request's download, naming its URL, file and cache. */
    private static Intent result(Intent request, String what) {
        // The action ends in the outcome, such as broadcast.ERROR after the prefix, so receivers
        // can filter by outcome.
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.FROM_URI", request.getStringExtra(PREFIX + "extra.FROM_URI"));
        intent.putExtra(PREFIX + "extra.TO_PATH", request.getStringExtra(PREFIX + "extra.TO_PATH"));
        intent.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }
}
