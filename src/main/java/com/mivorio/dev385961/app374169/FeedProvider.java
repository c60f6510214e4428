/*
 * Serves two SQLite tables through content URIs. The matcher maps each URI to its table, and for a
 * row URI ending in a number, where and args merge the id into the selection. query registers its
 * URI for change notification, and insert, update and delete notify it, so open cursors learn of
 * writes. The helper is created in onCreate and opens the database only on the first read or
 * write.
 */
package com.mivorio.dev385961.app374169;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the channels and video entries of the YouTube feeds in SQLite. Inserting a channel whose
 * link is stored already gives that channel's row.
 */
public class FeedProvider extends ContentProvider {
    /**
     * These are match codes: the odd ones mean a whole table and the even ones a single row by
     * _id.
     */
    private static final int FEEDS = 1;
    private static final int FEED = 2;
    private static final int ENTRIES = 3;
    private static final int ENTRY = 4;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The # wildcard matches only numeric segments, so feeds/abc matches nothing and table
        // throws for it.
        matcher.addURI(FeedContract.AUTHORITY, FeedContract.FeedTable.NAME, FEEDS);
        matcher.addURI(FeedContract.AUTHORITY, FeedContract.FeedTable.NAME + "/#", FEED);
        matcher.addURI(FeedContract.AUTHORITY, FeedContract.EntryTable.NAME, ENTRIES);
        matcher.addURI(FeedContract.AUTHORITY, FeedContract.EntryTable.NAME + "/#", ENTRY);
    }

    private SQLiteOpenHelper helper;

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // Schema version 1. SQLiteOpenHelper runs onCreate only when the database file does
            // not exist yet.
            super(context, "feeds.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The UNIQUE link column backs insert's lookup by link, and SQLite refuses a second
            // row with the same link.
            db.execSQL("CREATE TABLE feeds (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                    + " link TEXT UNIQUE, last_update TEXT)");
            db.execSQL("CREATE TABLE entries (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,"
                    + " title TEXT, video_id TEXT, description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new Helper(getContext());
        return true;
    }

    /**
     * The table code and the row code of a table give the same name. An unmatched URI throws
     * IllegalArgumentException, which query, insert, update, delete and getType all pass up.
     */
    private static String table(Uri uri) {
        switch (matcher.match(uri)) {
            case FEEDS:
            case FEED:
                return FeedContract.FeedTable.NAME;
            case ENTRIES:
            case ENTRY:
                return FeedContract.EntryTable.NAME;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    /** A row uri narrows the selection to its _id. */
    private static String where(Uri uri, String selection) {
        int match = matcher.match(uri);
        if (match != FEED && match != ENTRY) {
            return selection;
        }
        // Example: entries/7 with selection channel_id=? gives _id=? AND (channel_id=?). The
        // parentheses keep an OR in the caller's selection from escaping the id test.
        return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    /** The selection's arguments, after the row id of a row uri. */
    private static String[] args(Uri uri, String[] selectionArgs) {
        int match = matcher.match(uri);
        if (match != FEED && match != ENTRY) {
            return selectionArgs;
        }
        // The row id goes first to line up with the _id=? that where puts first. For entries/7
        // with args ["3"] the result is ["7","3"].
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getLastPathSegment();
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
        // Makes the cursor observe this URI, so a notifyChange from a later write to it tells the
        // cursor's users to reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = table(uri);
        long id = -1;
        // Only feeds are deduplicated. A channel whose link is already stored returns that row's
        // id, with no insert and no notification.
        if (FeedContract.FeedTable.NAME.equals(table)) {
            Cursor existing = db.query(table, new String[]{"_id"}, "link=?",
                    new String[]{values.getAsString("link")}, null, null, null);
            if (existing.moveToFirst()) {
                id = existing.getLong(0);
            }
            existing.close();
        }
        // insertOrThrow raises SQLException when the insert fails instead of returning -1, so -1
        // never ends up in the returned URI.
        if (id == -1) {
            id = db.insertOrThrow(table, null, values);
            notifyChange(uri);
        }
        // Example: a new feeds row with id 12 returns the feeds URI with /12 appended.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
        // The notification goes out even when no row changed.
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), args(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }

    private void notifyChange(Uri uri) {
        // A null observer means every registered observer of the URI is told.
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public String getType(Uri uri) {
        // Row URIs give an item type and table URIs a dir type. For example, entries/7 gives
        // vnd.android.cursor.item/ followed by the authority and .entries.
        int match = matcher.match(uri);
        return (match == FEED || match == ENTRY ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/")
                + FeedContract.AUTHORITY + "." + table(uri);
    }
}
