/*
 * Builds the stats page address from a stream URI, requests it with a browser user agent and
 * ten-second timeouts, and parses a successful page with StreamMetadata.parse. doInBackground
 * keeps the page text and a status code in fields, and onPostExecute reports either the parsed
 * metadata or the error with those fields. readAll is also used by Playlist.FileTask to read the
 * saved playlist file.
 */
package com.mivorio.dev385961.app374169;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the listener statistics of a stream from its server's SHOUTcast page /7.html.
 */
class StreamInfoTask extends TrackInfoTask<String, StreamMetadata> {

    interface Callback {
        void onStatsLoaded(StreamMetadata metadata);

        /**
         * statusCode is NOT_STATS (-1) when the page is no statistics page, NO_ANSWER (-2) when
         * the server could not be read, and HTTP_ERROR (-3) when it answered with an error; body
         * is the page, or null without an answer.
         */
        void onError(String body, int statusCode);
    }

    static final int NOT_STATS = -1;
    static final int NO_ANSWER = -2;
    static final int HTTP_ERROR = -3;

    private final Callback callback;
    /**
     * Overwritten by every doInBackground call and read back by onPostExecute.
     */
    private String body;
    private int statusCode;

    StreamInfoTask(Callback callback) {
        this.callback = callback;
    }

    /** http://host:8000/stream gives http://host:8000/7.html. */
    static String statsUrl(String streamUri) {
        Uri uri = Uri.parse(streamUri);
        return uri.getScheme() + "://" + uri.getEncodedAuthority() + "/7.html";
    }

    @Override
    protected StreamMetadata doInBackground(String... streamUris) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(statsUrl(streamUris[0])).openConnection();
            // SHOUTcast servers serve this page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            // getErrorStream may return null; the body then becomes "" rather than null.
            InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
            body = in != null ? readAll(in) : "";
            StreamMetadata metadata = ok ? StreamMetadata.parse(body) : null;
            // NOT_STATS is stored on every 200 answer but reaches the callback only when parse
            // returned null.
            statusCode = ok ? NOT_STATS : HTTP_ERROR;
            return metadata;
        } catch (IOException | IllegalArgumentException e) {
            body = null;
            statusCode = NO_ANSWER;
            return null;
        } finally {
            if (connection != null) {
                // Disconnects on every path, including errors.
                connection.disconnect();
            }
        }
    }

    /** The whole stream as UTF-8 text; the stream is closed. */
    static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            // The bytes are decoded once at the end, so a multi-byte character split across two
            // reads still decodes correctly.
            return bytes.toString("UTF-8");
        } finally {
            // The stream is closed even when a read fails, so callers must not use it again.
            in.close();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // A null result always means an error, so the two callbacks never both fire.
        if (metadata != null) {
            callback.onStatsLoaded(metadata);
        } else {
            callback.onError(body, statusCode);
        }
    }
}
