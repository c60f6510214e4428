/*
 * Runs on the IntentService worker thread, one intent at a time. It announces the start, downloads
 * the feed over HTTP and parses it into row values. It then updates or inserts each row through
 * the content resolver and can delete the channel's other rows. A failure is logged and skips
 * storing entirely, so a failed refresh deletes nothing, and the end broadcast always follows.
 */
package com.mivorio.dev385961.app374169;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Refreshes a channel: fetches its Atom feed from URL and stores each entry's title, video id,
 * description, published date and thumbnail for CHANNEL_ID, dropping with
 * REMOVE_ITEMS_NOT_IN_FEED the channel's entries the feed no longer has. Broadcasts
 * FEED_STARTING before and FEED_PROCESSED after, whether or not the fetch worked.
 */
public class YouTubeService extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev385961.app374169.intent.action.";

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // A missing channel id becomes -1, and rows are then stored under that value.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        broadcast(new Intent(ACTION_PREFIX + "FEED_STARTING").putExtra("URL", url));
        try {
            List<ContentValues> entries = fetch(url);
            store(channelId, entries, intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            // RuntimeException is caught as well, so a provider error still lets the end broadcast
            // go out.
            Log.w("YouTubeService", "Feed not refreshed: " + url, e);
        }
        // Sent after success and failure alike, so a listener can always stop its progress
        // display; STARTING is false here.
        broadcast(new Intent(ACTION_PREFIX + "FEED_PROCESSED").putExtra("URL", url).putExtra("STARTING", false));
    }

    private void broadcast(Intent intent) {
        // A receiver's filter must list the default category, because every category of an intent
        // has to appear in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private static List<ContentValues> fetch(String url) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and reading each give up after 15 seconds with an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Any status other than 200, such as 304 or 404, fails the fetch.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                return parse(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The entries of an Atom feed of videos, with the columns of the entry table. A document that
     * is not a feed, an empty one too, is refused like invalid XML, so that no entry is dropped.
     */
    static List<ContentValues> parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // Names keep their prefixes, such as yt:videoId.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser detect the encoding from the document.
        parser.setInput(in, null);
        List<ContentValues> entries = new ArrayList<>();
        ContentValues entry = null;
        boolean feed = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if (parser.getDepth() == 1) {
                    feed = "feed".equals(name);
                }
                if (!feed) {
                    throw new XmlPullParserException("Not a feed: <" + name + ">");
                } else if ("entry".equals(name)) {
                    // Elements are read as columns only between an entry's start and end, so the
                    // feed's own title is skipped.
                    entry = new ContentValues();
                } else if (entry != null && "media:thumbnail".equals(name)) {
                    // The url attribute is stored as it is; when it is missing, null is stored.
                    entry.put("thumb", parser.getAttributeValue(null, "url"));
                } else if (entry != null) {
                    String column = "title".equals(name) ? "title" : "yt:videoId".equals(name) ? "video_id"
                            : "media:description".equals(name) ? "description" : "published".equals(name) ? "pubdate" : null;
                    if (column != null) {
                        // nextText moves to the element's end tag. It throws when the element
                        // holds child elements, and that fails the whole feed.
                        entry.put(column, parser.nextText().trim());
                    }
                }
            } else if (event == XmlPullParser.END_TAG && "entry".equals(name) && entry != null) {
                // Entries without a yt:videoId have no key for matching rows, so they are dropped.
                if (entry.getAsString("video_id") != null) {
                    entries.add(entry);
                }
                entry = null;
            }
        }
        if (!feed) {
            throw new XmlPullParserException("Not a feed: no document");
        }
        return entries;
    }

    private void store(long channelId, List<ContentValues> entries, boolean removeOthers) {
        ContentResolver resolver = getContentResolver();
        String channel = Long.toString(channelId);
        String now = DateUtils.getCurrentTimeString();
        // The channel comes first; each stored video id is appended to fill the placeholders built
        // below.
        List<String> args = new ArrayList<>(Arrays.asList(channel));
        for (ContentValues entry : entries) {
            entry.put("channel_id", channelId);
            entry.put("last_update", now);
            String videoId = entry.getAsString("video_id");
            // Update first, so an existing row for this channel and video is overwritten; a row is
            // inserted only when none matched.
            if (resolver.update(FeedContract.EntryTable.CONTENT_URI, entry, "channel_id=? AND video_id=?",
                    new String[]{channel, videoId}) == 0) {
                resolver.insert(FeedContract.EntryTable.CONTENT_URI, entry);
            }
            args.add(videoId);
        }
        if (removeOthers) {
            StringBuilder selection = new StringBuilder("channel_id=?");
            // Three entries give "channel_id=? AND video_id NOT IN (?,?,?)" with the channel and
            // three ids. A feed with no entries keeps just "channel_id=?", which deletes all of
            // the channel's rows.
            if (!entries.isEmpty()) {
                selection.append(" AND video_id NOT IN (?");
                for (int i = 1; i < entries.size(); i++) {
                    selection.append(",?");
                }
                selection.append(')');
            }
            resolver.delete(FeedContract.EntryTable.CONTENT_URI, selection.toString(), args.toArray(new String[0]));
        }
    }
}
