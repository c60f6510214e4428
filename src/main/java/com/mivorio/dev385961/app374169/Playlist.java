/*
 * Holds a track list and the index of the current track, and moves that index either through the
 * list itself or through a shuffled copy, depending on the order and the repeat mode. A playlist
 * is made only by PlaylistBuilder.build or from a FileTask whose load has filled its builder; both
 * paths copy the builder's fields and then reshuffle. FileTask.write turns the fields into one
 * JSON object, and load reads the same keys back into a new builder, so the two must change
 * together. currentIndex is a position in items, never in the shuffled copy.
 */
package com.mivorio.dev385961.app374169;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, a shuffle order, a repeat mode and the player
 * state last seen. Built from resource arrays (PlaylistBuilder) or read from and written to the
 * saved playlist file (FileTask).
 */
public final class Playlist {

    /**
     * isSaved only checks that this file exists, not that it parses; load takes its file name as
     * an argument.
     */
    static final String SAVED_FILE = "Audio44562_playlist.json";

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC, SAVED }

    /** MANUAL is a press of next; COMPLETED is the end of a track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    String name;
    String id;
    PlaylistSource source;
    /** The asset folder that asset tracks are read from. */
    String folder;
    PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    /**
     * Copied from the builder; a playlist built from a completed load always gets DONE.
     */
    PlaylistBuilder.BuildState buildState;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * A new random seed is drawn on every shuffle and is never written to the file, so a loaded
     * playlist gets a fresh shuffle order.
     */
    long shuffleSeed;
    List<AudioItem> items;
    /**
     * The same tracks as items, permuted; playOrder uses this list only while its size still
     * equals that of items.
     */
    List<AudioItem> shuffledItems;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** Where playback of the current track resumes, in milliseconds. */
    int position;
    /**
     * -1 means no current track: getCurrentItem then returns null, and advance starts from the
     * first track in play order.
     */
    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder) {
        name = builder.name;
        id = builder.id;
        source = builder.source;
        folder = builder.key;
        order = builder.order != null ? builder.order : PlaylistOrder.SEQUENTIAL;
        repeatMode = builder.repeatMode != null ? builder.repeatMode : RepeatMode.OFF;
        buildState = builder.state;
        // The builder's list is used as is, not copied, so tracks later added to it also appear
        // here.
        items = builder.items != null ? builder.items : new ArrayList<AudioItem>();
        currentIndex = builder.currentIndex;
        position = builder.position;
        // Every construction shuffles, so shuffledItems matches items from the start, whatever the
        // order is.
        shuffle();
    }

    Playlist(FileTask task, Context context) {
        // Needs a FileTask whose load has parsed a file, because only load sets builder.
        this(task.builder);
        // The loaded builder carries no source, so it is set here.
        source = PlaylistSource.SAVED;
    }

    /** True when a saved playlist file exists. */
    static boolean isSaved(Context context) {
        return context.getFileStreamPath(SAVED_FILE).exists();
    }

    /** Playlists keep no shared state to write out, so there is nothing to flush. */
    static void flush() {
    }

    int size() {
        return items == null ? 0 : items.size();
    }

    /** The same playlist, whatever its contents: the ids match. */
    boolean isSameAs(Playlist other) {
        // Two playlists without ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    void shuffle() {
        shuffleSeed = new Random().nextLong();
        // The copy is taken from items at this moment; if tracks are added afterwards, its size no
        // longer matches and playOrder falls back to items until the next shuffle.
        shuffledItems = new ArrayList<>(items);
        Collections.shuffle(shuffledItems, new Random(shuffleSeed));
    }

    boolean canPlayIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        return canPlayIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The tracks in the order they play. */
    private List<AudioItem> playOrder() {
        // Example: SHUFFLE with items [A, B, C] and shuffledItems [C, A, B] plays C, A, B; after a
        // track is added to items, the sizes differ and play follows items.
        return order == PlaylistOrder.SHUFFLE && shuffledItems != null && shuffledItems.size() == size()
                ? shuffledItems : items;
    }

    /**
     * Moves to the next track in play order. A completed track repeats under ONE_TRACK; past the
     * last track the list starts again under ALL_TRACKS. Returns false, leaving the index, when
     * there is no next track.
     */
    boolean advance(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        // ONE_TRACK repeats only when a track ends; a manual next still moves on. The index is
        // left unchanged, so the same track plays again.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && canPlayIndex(currentIndex)) {
            return true;
        }
        List<AudioItem> playOrder = playOrder();
        // Example: items [A, B, C], shuffled [C, A, B], current B at index 1. B sits at play
        // position 2, so next is 3, past the end: under OFF the call returns false; under
        // ALL_TRACKS next becomes 0. With no current track, indexOf of null gives -1 (no track is
        // null), so next is 0.
        int next = playOrder.indexOf(getCurrentItem()) + 1;
        if (next >= playOrder.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        // Maps the play-order track back to its position in items; in the example, C gives
        // currentIndex 2.
        currentIndex = items.indexOf(playOrder.get(next));
        return true;
    }

    /** Moves to the previous track in play order; before the first it wraps only under ALL_TRACKS. */
    void moveToPrevious() {
        if (size() == 0) {
            return;
        }
        List<AudioItem> playOrder = playOrder();
        int previous = playOrder.indexOf(getCurrentItem()) - 1;
        if (previous < 0) {
            // At the first track without ALL_TRACKS the index stays on the first track. With no
            // current track, indexOf gives -1, so previous is -2 and is handled the same way.
            previous = repeatMode == RepeatMode.ALL_TRACKS ? playOrder.size() - 1 : 0;
        }
        currentIndex = items.indexOf(playOrder.get(previous));
    }

    /**
     * Collects the fields that Playlist's constructor copies; build can be called in any state,
     * including a cancelled one.
     */
    public static class PlaylistBuilder {
        public enum BuildState { PENDING, RUNNING, CANCELLED, DONE }

        String key;
        String id;
        String name;
        PlaylistSource source;
        PlaylistOrder order;
        RepeatMode repeatMode;
        List<AudioItem> items;
        /**
         * Volatile, so a cancel made on another thread is seen by the loop in addTracks on its
         * next step.
         */
        volatile BuildState state = BuildState.PENDING;
        /**
         * Set only when addTracks finishes without a cancel.
         */
        long timestamp;
        int currentIndex = -1;
        int position;

        PlaylistBuilder(Context context) {
        }

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track for each entry of the four arrays, which must be of equal length; each
         * type is a TrackType name. Stops early when cancelled.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = BuildState.RUNNING;
            if (items == null) {
                items = new ArrayList<>();
            }
            // When the lengths differ, no track is added, yet the state below still becomes DONE.
            if (files.length == titles.length && files.length == descriptions.length && files.length == trackTypes.length) {
                // A cancel mid-loop keeps the tracks added so far, leaves the state CANCELLED and
                // leaves timestamp unset.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.uri = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    // valueOf throws IllegalArgumentException for an unknown type name; the state
                    // then stays RUNNING with the tracks added before it.
                    itemBuilder.type = AudioItem.TrackType.valueOf(trackTypes[i]);
                    items.add(itemBuilder.build());
                }
            }
            if (!isCancelled()) {
                state = BuildState.DONE;
                timestamp = System.currentTimeMillis();
            }
            return this;
        }

        Playlist build() {
            return new Playlist(this);
        }

        boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        void cancel() {
            state = BuildState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in a private file. lastSaved is when it was written.
     */
    public static class FileTask {
        public enum State { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        volatile State state = State.PENDING;
        long lastSaved;
        private final Playlist playlist;
        private PlaylistBuilder builder;

        /**
         * Made for loading; write needs the constructor that takes a playlist.
         */
        FileTask() {
            playlist = null;
        }

        FileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void write(DataOutputStream stream) throws IOException {
            try {
                // savedAt, order, repeatMode, currentIndex, position and items must all be present
                // for load to succeed; the shuffle seed, source and player state are not written.
                JSONObject json = new JSONObject();
                json.put("savedAt", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("order", playlist.order.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                json.put("position", playlist.position);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                json.put("items", tracks);
                // Encoded as UTF-8 to match readAll, which load uses to decode it; the stream is
                // left open for the caller.
                stream.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // Wrapped so that callers handle only IOException.
                throw new IOException(e);
            }
        }

        /** Throws FileNotFoundException when there is no such file. */
        void load(Context context, String fileName) throws IOException {
            // When openFileInput throws because the file is missing, the state stays RUNNING, not
            // ERROR.
            state = State.RUNNING;
            String text = StreamInfoTask.readAll(context.openFileInput(fileName));
            try {
                JSONObject json = new JSONObject(text);
                lastSaved = json.getLong("savedAt");
                // id, name and folder may be missing and become null; a missing required key
                // throws JSONException, which ends in ERROR.
                builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
                builder.key = json.optString("folder", null);
                // An unknown enum name throws IllegalArgumentException, which is caught below the
                // same way as bad JSON.
                builder.order = PlaylistOrder.valueOf(json.getString("order"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.currentIndex = json.getInt("currentIndex");
                builder.position = json.getInt("position");
                builder.items = new ArrayList<>();
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.uri = track.getString("uri");
                    itemBuilder.title = track.optString("title", null);
                    itemBuilder.description = track.optString("description", null);
                    itemBuilder.type = AudioItem.TrackType.valueOf(track.getString("type"));
                    builder.items.add(itemBuilder.build());
                }
                // The builder is marked DONE even when the loop stopped early; only the task's own
                // state shows a cancel.
                builder.state = PlaylistBuilder.BuildState.DONE;
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = State.ERROR;
                throw new IOException("Not a playlist file: " + fileName, e);
            }
        }
    }
}
