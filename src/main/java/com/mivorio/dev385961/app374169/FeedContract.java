/*
 * Names the provider authority, the tables and the content URIs that callers of FeedProvider use.
 */
package com.mivorio.dev385961.app374169;

import android.net.Uri;

/** The tables of the feed provider: channels (feeds) and their video entries. */
final class FeedContract {
    /**
     * FeedProvider's matcher registers this same constant, so URIs built here resolve in the
     * provider.
     */
    static final String AUTHORITY = "com.mivorio.dev385961.app374169.provider.FeedProvider";

    private FeedContract() {
    }

    /** Columns _id, title, link (unique), last_update. */
    static final class FeedTable {
        static final String NAME = "feeds";
        /**
         * Appending a row id, as in feeds/3, makes the provider treat the URI as a single row and
         * narrow the selection to that _id.
         */
        static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NAME);
    }

    /** Columns _id, channel_id, title, video_id, description, pubdate, thumb, last_update. */
    static final class EntryTable {
        static final String NAME = "entries";
        static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NAME);
    }
}
