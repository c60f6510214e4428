/*
 * Tests of the audio screen's Playlist and of Audio44562_PlaylistManager, the service that loads,
 * saves and expands playlist files and reports each result as a local broadcast. setUp binds the
 * audio services and registers a receiver that records every manager broadcast in arrival order.
 * lastBroadcast and lastBroadcastOf reduce a recorded broadcast to its last action segment plus
 * its STATUS extra, and the tests compare those strings. saveTracks writes a playlist file through
 * the manager's SAVE command and then rewrites the file's savedAt stamp, so a test can make the
 * file fresh or stale. The later tests exercise Playlist, AudioItem parcelling and TimeFormatter
 * without any screen.
 */
package com.mivorio.dev385961.app374169;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The playlist of the audio screen: built from the arrays, or loaded, expanded and saved by the manager. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaylistTest {
    /**
     * Manager commands are this prefix plus "action." and a name; its broadcasts are this prefix
     * plus "broadcast." and a result.
     */
    private static final String MANAGER = "com.mivorio.dev385961.app374169.Audio44562.PlaylistManager.";
    /**
     * Prefix of the manager's FILENAME and STATUS extras.
     */
    private static final String EXTRA = "com.mivorio.dev385961.app374169.PlaylistManager.extra.";
    /**
     * Filled by the receiver in arrival order; tests clear it to isolate the broadcasts of a
     * single step.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context app;
    private ServiceHost host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost();
        AppStartTest.bindAudioServices(host);
        IntentFilter filter = new IntentFilter();
        // A filter matches only intents whose categories it all lists, so DEFAULT is added to
        // accept broadcasts that carry it; intents with no category match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String result : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + result);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Reads every row's text and relies on all rows being laid out, which holds for these lists of
     * two or three tracks.
     */
    private List<String> rows(Audio44562 activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) recycler.getLayoutManager().findViewByPosition(i)).getText().toString());
        }
        return titles;
    }

    /**
     * An explicit intent to the manager class, so the command reaches it without intent
     * resolution.
     */
    private Intent managerIntent(String action, String filename) {
        return new Intent(MANAGER + "action." + action, null, app, Audio44562_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private String lastBroadcast() {
        // Throws when nothing was recorded, so a test that expected a broadcast and got none fails
        // here.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        // Keeps the part after the last dot; a NOT_LOADED broadcast with STATUS NOT_FOUND becomes
        // "PLAYLIST_NOT_LOADED NOT_FOUND".
        String action = last.getAction().substring(last.getAction().lastIndexOf('.') + 1);
        String status = last.getStringExtra(EXTRA + "STATUS");
        return status != null ? action + " " + status : action;
    }

    /** A saved playlist file of the two asset tracks, saved the given number of hours ago. */
    private void savePlaylist(int hoursAgo) throws Exception {
        saveTracks(host, hoursAgo, new String[]{"sankat_mochan.wav", "hanuman_chalisa.wav"}, new String[]{"Sankat Mochan", "Hanuman Chalisa"},
                new String[]{"", ""}, new String[]{"ASSET", "ASSET"});
    }

    /** Saves these tracks as the audio screen's playlist file through the manager, as if hours ago. */
    static void saveTracks(ServiceHost host, int hoursAgo, String[] files, String[] titles, String[] descriptions, String[] types)
            throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The builder is named by the screen's class name, and its key is set before the tracks
        // are added.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio44562.class.getName(), null);
        builder.key = "Audio44562/playlist_374169_385961_44562";
        builder.addTracks(files, titles, descriptions, types);
        // The manager saves whatever playlist is set as current, so it must be set before the SAVE
        // command.
        Audio44562_PlaylistManager.setCurrentPlaylist(builder.build());
        app.startService(new Intent(MANAGER + "action.SAVE", null, app, Audio44562_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio44562_playlist.json"));
        // The file exists only after the command has run, so delivery must come before reading it.
        host.deliver();
        File file = app.getFileStreamPath("Audio44562_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Multiplying by the long 3600000L prevents int overflow, which would start a little past
        // 596 hours; 25 hours back is 90,000,000 ms.
        json.put("savedAt", System.currentTimeMillis() - hoursAgo * 3600000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void withoutASavedFileTheRowsComeFromTheArrays() throws Exception {
        Audio44562 activity = Robolectric.buildActivity(Audio44562.class).setup().get();
        host.deliver();
        // With no saved file, the rows follow the screen's arrays in their own order.
        assertEquals(java.util.Arrays.asList("Hanuman Chalisa", "Sankat Mochan", "Live Bhajan Radio"), rows(activity));
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // No manager broadcast at all shows that nothing was loaded or saved.
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void aFreshSavedFileIsLoadedThroughTheManagerAndSavedWhenTheScreenStops() throws Exception {
        savePlaylist(1);
        ActivityController<Audio44562> controller = Robolectric.buildActivity(Audio44562.class).setup();
        host.deliver();
        // The rows follow the saved file's order, which differs from the arrays.
        assertEquals(java.util.Arrays.asList("Sankat Mochan", "Hanuman Chalisa"), rows(controller.get()));
        assertTrue(broadcasts.stream().anyMatch(b -> b.getAction().endsWith("PLAYLIST_LOADED")));

        broadcasts.clear();
        // Stopping the screen is what triggers the save.
        controller.pause().stop();
        host.deliver();
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        // app is held as a Context, so it is cast to ContextWrapper for getStatus.
        assertEquals(PlaylistStatus.SAVED, Audio44562_PlaylistManager.getStatus((android.content.ContextWrapper) app));
    }

    @Test
    public void aStaleFileIsRebuiltFromTheArraysAndSaved() throws Exception {
        // A file 25 hours old counts as stale while one 1 hour old loads, so the limit lies
        // between those ages.
        savePlaylist(25);
        broadcasts.clear();
        Audio44562 activity = Robolectric.buildActivity(Audio44562.class).setup().get();
        host.deliver();
        // The stale report is followed by a save, so it is searched for instead of taken as the
        // last broadcast.
        assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcastOf("NOT_LOADED"));
        assertEquals(java.util.Arrays.asList("Hanuman Chalisa", "Sankat Mochan", "Live Bhajan Radio"), rows(activity));
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        // The rewritten file holds all three tracks from the arrays.
        assertEquals(3, new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath("Audio44562_playlist.json").toPath()),
                StandardCharsets.UTF_8)).getJSONArray("items").length());
    }

    /**
     * Searches from the newest broadcast back and returns null when no broadcast matches.
     */
    private String lastBroadcastOf(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            Intent intent = broadcasts.get(i);
            if (intent.getAction().endsWith("." + "PLAYLIST_" + action)) {
                return "PLAYLIST_" + action + " " + intent.getStringExtra(EXTRA + "STATUS");
            }
        }
        return null;
    }

    @Test
    public void refreshExpandsTheArraysIntoTheListAndSavesItAndTheTrackPlayingGoesOn() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // The saved file names the playing track otherwise than the arrays: it is found by its file.
        saveTracks(host, 1, new String[]{"sankat_mochan.wav", "hanuman_chalisa.wav"}, new String[]{"Sankat Mochan (saved)", "Hanuman Chalisa"},
                new String[]{"Saved", ""}, new String[]{"ASSET", "ASSET"});
        Audio44562 activity = Robolectric.buildActivity(Audio44562.class).setup().get();
        // Row 0 is the saved file's first track, the one saved under a different title.
        host.deliver();
        AudioPlaybackTest.row(activity, 0).performClick();
        host.deliver();
        broadcasts.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.deliver();
        AudioService service = host.get(AudioService.class);
        assertEquals(3, service.getPlaylist().size());
        // After the refresh the playing item carries the arrays' title, and its index is 1, its
        // place in the arrays.
        assertEquals("Sankat Mochan", service.getCurrentItem().title);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // The track that was playing keeps playing through the refresh.
        assertTrue(service.isPlaying());
        assertTrue(broadcasts.stream().anyMatch(b -> b.getAction().endsWith("PLAYLIST_EXPANDED")));
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        assertEquals(3, rows(activity).size());
        assertEquals(PlaylistStatus.SAVED, Audio44562_PlaylistManager.getStatus(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        // After its 90 s the track completes and play moves on to index 2, the third track of the
        // expanded list.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void theManagerReportsItsFailuresAndCancelling() throws Exception {
        app.startService(managerIntent("LOAD", "missing.json"));
        host.deliver();
        // A file that does not exist is reported as NOT_LOADED with NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());

        app.startService(managerIntent("LOAD", ""));
        host.deliver();
        // An empty file name is reported as an ERROR broadcast, not as NOT_LOADED.
        assertEquals("ERROR ERROR_LOADING", lastBroadcast());

        FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE);
        out.write("{not json".getBytes(StandardCharsets.UTF_8));
        out.close();
        app.startService(managerIntent("LOAD", "broken.json"));
        host.deliver();
        // A file that does not parse as JSON is reported as NOT_LOADED with ERROR_LOADING.
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", lastBroadcast());

        // With no current playlist, both save and expand fail.
        Audio44562_PlaylistManager.setCurrentPlaylist(null);
        app.startService(managerIntent("SAVE", "Audio44562_playlist.json"));
        host.deliver();
        assertEquals("ERROR ERROR_SAVING", lastBroadcast());
        app.startService(managerIntent("EXPAND", "Audio44562_playlist.json"));
        host.deliver();
        assertEquals("ERROR ERROR_EXPANDING", lastBroadcast());
        // The stored status records the latest failure.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio44562_PlaylistManager.getStatus((android.content.ContextWrapper) app));

        savePlaylist(1);
        // A manager built by hand, so that the cancel and the load reach the same instance.
        Audio44562_PlaylistManager manager = Robolectric.buildService(Audio44562_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(Audio44562_PlaylistManager.COMMAND_CANCEL), 0, 1);
        Intent load = managerIntent("LOAD", "Audio44562_playlist.json");
        // onHandleIntent is protected, so it is called through reflection on the same instance
        // after the cancel, and the load sees it.
        java.lang.reflect.Method handle = Audio44562_PlaylistManager.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, load);
        // Idling delivers the broadcast the cancelled load sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERROR CANCELLED_LOADING", lastBroadcast());
    }

    /**
     * Three tracks, one of each type; order and repeat mode must be set before build.
     */
    private static Playlist playlist(Playlist.PlaylistOrder order, Playlist.RepeatMode repeat) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "List");
        builder.addTracks(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"}, new String[]{"", "", ""},
                new String[]{"ASSET", "FILE", "STREAM"});
        builder.order = order;
        builder.repeatMode = repeat;
        return builder.build();
    }

    @Test
    public void advancingFollowsOrderAndRepeatMode() {
        Playlist list = playlist(Playlist.PlaylistOrder.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // From no current track, a manual advance goes to index 0 and reports true.
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        // At the last index with repeat off, a completed track does not advance: false, and the
        // index stays at 2.
        assertFalse(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        list.moveToPrevious();
        assertEquals(1, list.getCurrentIndex());
        list.setCurrentIndex(0);
        list.moveToPrevious();
        // Previous at index 0 stays at 0 when repeat is off.
        assertEquals(0, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK a completion keeps the same index and still reports true, while a manual
        // advance moves on.
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        // With ALL_TRACKS, completion at the last index wraps to 0 and previous wraps from 0 back
        // to 2.
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        list.moveToPrevious();
        assertEquals(2, list.getCurrentIndex());

        Playlist shuffled = playlist(Playlist.PlaylistOrder.SHUFFLE, Playlist.RepeatMode.OFF);
        List<AudioItem> played = new ArrayList<>();
        // With repeat off, the loop ends when advance returns false, after each item was played
        // once in shuffled order.
        while (shuffled.advance(Playlist.AdvanceReason.COMPLETED)) {
            played.add(shuffled.getCurrentItem());
        }
        assertEquals(shuffled.shuffledItems, played);
        assertFalse(shuffled.isSameAs(null));
        // The same items in a different order still count as the same playlist; null never does.
        assertTrue(shuffled.isSameAs(list));
        // An index past the end gives null instead of throwing.
        assertNull(list.getItem(3));
    }

    @Test
    public void aTrackSurvivesParcelling() {
        AudioItem item = playlist(Playlist.PlaylistOrder.SEQUENTIAL, Playlist.RepeatMode.OFF).getItem(2);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so the read starts where the write began.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(item, copy);
        // Item 2 was added with the STREAM type.
        assertTrue(copy.type.isStream());
        // Negative times show as "0:00".
        assertEquals("0:00", TimeFormatter.format(-1));
        // 3665000 ms is 3665 s, or 61 min 5 s; minutes are not folded into hours.
        assertEquals("61:05", TimeFormatter.format(3665000));
    }
}
