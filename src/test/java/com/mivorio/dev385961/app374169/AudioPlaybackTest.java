/*
 * Robolectric tests that drive the audio screen Audio44562 and the bound AudioService through the
 * screen's rows, buttons and menus, then read the service's state and position and the text on
 * screen. setUp gives every track a 90 s length, binds the audio services through a ServiceHost,
 * sets up the activity and then delivers the host's pending work. Each helper that acts on a view
 * then calls host.deliver(), so the work that action started has run before anything is asserted.
 * Time only moves when the paused main looper is idled, and that is what drives progress, blinking
 * and track completion here. The last test drives a separately built SoundboardService with
 * intents and checks its audio focus and foreground notification.
 */
package com.mivorio.dev385961.app374169;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Playing the playlist through AudioService from the audio screen, and the soundboard. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {
    /**
     * Handed to the binding helper, then drained with deliver() after every action; assertions
     * read state only after that call.
     */
    private ServiceHost host;
    /**
     * The service instance returned by the binding, read directly to check what the screen's
     * controls did.
     */
    private AudioService service;
    /**
     * Kept so a test can take the screen through pause, stop and destroy and then build it again.
     */
    private ActivityController<Audio44562> controller;
    private Audio44562 activity;

    @Before
    public void setUp() throws Exception {
        // Every track lasts 90 s and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        host = new ServiceHost();
        service = AppStartTest.bindAudioServices(host);
        controller = Robolectric.buildActivity(Audio44562.class).setup();
        activity = controller.get();
        // Run the host's pending work once the screen is set up, so every test starts from a
        // screen already connected to its services.
        host.deliver();
    }

    /**
     * Shared with the other test classes; findViewByPosition returns only rows the layout manager
     * has laid out, so this suits these short lists.
     */
    static View row(Audio44562 activity, int index) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        return recycler.getLayoutManager().findViewByPosition(index);
    }

    /**
     * Performs the click, then delivers, so any service command the click sent has run before the
     * caller asserts.
     */
    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.deliver();
    }

    private void tap(int index) throws Exception {
        row(activity, index).performClick();
        host.deliver();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Moves the paused main looper's clock forward and runs every task due in that window, such as
     * display updates and track completion.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Picks the entry of a track's context menu with the given group, as a long press would. */
    static void contextMenu(Audio44562 activity, int index, int group) {
        // The row's own context menu creation fills this builder, as a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, index).createContextMenu(menu);
        pick(menu, group, activity);
    }

    /** Selects the menu's entry of the group, as the window does for a context menu. */
    static void pick(ContextMenuBuilder menu, int group, android.app.Activity activity) {
        // Items are scanned in menu order and the first item in the group is selected; a missing
        // group fails the test instead of passing unnoticed.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowPauseAndStop() throws Exception {
        // Before any tap, nothing is current.
        assertEquals("No track", text(R.id.track_title));
        tap(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Sankat Mochan", text(R.id.track_title));
        // 90000 ms is 90 s, or 1 min 30 s, which is shown as "1:30".
        assertEquals("1:30", text(R.id.time_total));
        // The seek bar's range is the track length in milliseconds.
        assertEquals(90000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        idleFor(5);
        // Accepting either 0:04 or 0:05 keeps the check independent of exactly when the last
        // display update in the 5 s window ran.
        assertTrue(text(R.id.time_current).matches("0:0[45]"));
        // Another row replaces the track playing, from its start.
        tap(0);
        assertEquals("Hanuman Chalisa", text(R.id.track_title));
        // Under one second means the new track started from its beginning, not from the old
        // track's position.
        assertTrue(service.getPosition() < 1000);
        idleFor(5);

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // While paused, the current-time view is expected to toggle its visibility; two samples
        // 500 ms apart must differ.
        idleFor(1);
        int blinked = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(blinked != time.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(View.VISIBLE, time.getVisibility());
        // About 5 s were played on this track before the pause, so resuming must keep a position
        // of at least 5000 ms.
        assertTrue(service.getPosition() >= 5000);
        // So does a row tapped while paused.
        click(R.id.pause);
        tap(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(service.getPosition() < 1000);

        // Menu clicks do not go through the click helper, so the host is delivered by hand.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.deliver();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Stopping resets the seek bar to 0 and brings back the play button.
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void leavingTheScreenBeforeItsServicesConnectReleasesThem() {
        // Counts the connections already bound by setUp, so only connections this screen leaves
        // behind would change the total.
        int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
        // The screen stops before the host delivers anything, so its connections are still pending
        // when it leaves.
        Robolectric.buildActivity(Audio44562.class).create().start().stop();
        assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void nextAndPreviousMoveInTheServiceAndWrapOnlyWhenRepeatingAll() throws Exception {
        tap(0);
        // Tapping row 0 made it current, so one next moves to index 1.
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.next);
        click(R.id.next);
        // With repeat off, next on the last of the three tracks keeps index 2 instead of wrapping.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        click(R.id.indicator_repeat);
        // The repeat indicator cycles modes; the first click gives ONE_TRACK and the second
        // ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.next);
        click(R.id.next);
        // From index 1, two nexts go to 2 and then wrap to 0; previous from 0 wraps back to 2.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void withoutTheServiceOnThePlaylistNextOnlyMovesTheLocalIndex() throws Exception {
        // Detaching the playlist from the service leaves the screen's next button acting on the
        // adapter's own playlist.
        service.setPlaylist(null);
        click(R.id.next);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // With no current track, one next lands on index 0, as Playlist.advance does from no
        // current track.
        assertEquals(0, ((PlaylistAdapter) recycler.getAdapter()).playlist.getCurrentIndex());
    }

    @Test
    public void goToCurrentTrackBringsItsRowIntoView() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // With nothing playing, the menu item only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        // Clearing the toasts first makes the later null check prove that no toast was shown this
        // time.
        ShadowToast.reset();
        tap(1);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // The request is read as the layout manager's pending scroll position, because nothing
        // actually scrolls without a drawn layout.
        assertEquals(1, (int) ReflectionHelpers.getField(activity.layoutManager, "mPendingScrollPosition"));
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        tap(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, then idles so the seek
        // runs.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, service.getPosition());
        // 30000 ms is shown as "0:30".
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void repeatAndShuffleRuleWhatPlaysAtTheEndOfATrackAndSurviveARestart() throws Exception {
        tap(0);
        // 91 s is just past the 90 s track length, so track 0 has completed and, with repeat off,
        // play moved on to index 1.
        idleFor(91);
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        click(R.id.indicator_repeat);
        // One click from the default mode gives ONE_TRACK.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        idleFor(91);
        // With ONE_TRACK a completed track plays again at the same index and playback does not
        // stop.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        Playlist playlist = service.getPlaylist();
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, playlist.order);
        // Taps the row of the first shuffled item, looked up by its position in the unshuffled
        // items.
        tap(playlist.items.indexOf(playlist.shuffledItems.get(0)));
        click(R.id.next);
        assertEquals(playlist.shuffledItems.get(1), service.getCurrentItem());
        idleFor(91);
        // With repeat off, completing a track moves to the next item in the shuffled order.
        assertEquals(playlist.shuffledItems.get(2), service.getCurrentItem());

        // Destroys the screen and builds a fresh one, so the checked menu items must come from
        // settings that outlive the activity.
        controller.pause().stop().destroy();
        Audio44562 again = Robolectric.buildActivity(Audio44562.class).setup().get();
        android.view.Menu menu = new android.support.v7.view.menu.MenuBuilder(again);
        again.onCreateOptionsMenu(menu);
        again.onPrepareOptionsMenu(menu);
        // A fresh menu is created and prepared by hand, because check marks are set when the menu
        // is prepared.
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void shareSendsWhatIsListenedTo() throws Exception {
        // The row menu entry in group 4 starts a send intent whose text names the track.
        contextMenu(activity, 0, 4);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Hanuman Chalisa", shared.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(activity, 2, 4);
        // For the stream row the shared text also carries the stream's URL after the title.
        assertEquals("Listening to Live Bhajan Radio http://127.0.0.1:8000/stream",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        tap(1);
        shadowOf(activity).clickMenuItem(R.id.share);
        // The options menu's share names the track that is playing, here the one tapped.
        assertEquals("Listening to Sankat Mochan", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void soundboardIntentsDrivePlaybackAndAudioFocus() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SoundboardService board = Robolectric.buildService(SoundboardService.class).create().get();
        // The binder holds a reference back to the service that returned it.
        assertEquals(board, ((LocalBinder<?>) board.onBind(new Intent())).service.get());
        // Every soundboard action is this prefix followed by a command name.
        String prefix = "com.mivorio.dev385961.app374169.soundboard.action.";
        Intent bell = new Intent(prefix + "PLAY").putExtra(AudioService.EXTRA_URL, "file:///sdcard/bell.ogg")
                .putExtra(AudioService.EXTRA_TITLE, "Bell");
        board.onStartCommand(bell, 0, 1);
        // Idling lets the player prepare, which the provider set up in setUp makes immediate.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Playing, board.getState());
        assertEquals(AudioFocus.Focused, board.audioFocus);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        // The foreground notification's text is the title followed by " (playing)".
        assertEquals("Bell (playing)", shadowOf(board).getLastForegroundNotification().extras.getString("android.text"));

        idleFor(10);
        board.onStartCommand(bell, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Playing the same intent again after 10 s starts the sound over from position 0.
        assertEquals(0, board.getPosition());

        // A transient loss of focus pauses playback and regaining focus resumes it, without any
        // intent.
        board.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, board.getState());
        board.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Playing, board.getState());

        board.onStartCommand(new Intent(prefix + "PAUSE_IF_PLAYING"), 0, 3);
        assertEquals(AudioService.PlaybackState.Paused, board.getState());
        // Pausing through PAUSE_IF_PLAYING also gives up audio focus.
        assertEquals(AudioFocus.NoFocusNoDuck, board.audioFocus);
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
        board.onStartCommand(new Intent(prefix + "PLAY_IF_PAUSED"), 0, 4);
        assertEquals(AudioService.PlaybackState.Playing, board.getState());
        board.onStartCommand(new Intent(prefix + "PAUSE"), 0, 5);
        assertEquals(AudioService.PlaybackState.Paused, board.getState());

        board.onStartCommand(new Intent(prefix + "URL").putExtra(AudioService.EXTRA_URL, "file:///sdcard/gong.ogg"), 0, 6);
        assertEquals("file:///sdcard/gong.ogg", board.getCurrentItem().uri);
        // URL only sets the current item; it does not start playback.
        assertEquals(AudioService.PlaybackState.Stopped, board.getState());
        // PLAY without a URL plays the item set by the previous URL command.
        board.onStartCommand(new Intent(prefix + "PLAY"), 0, 7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Playing, board.getState());
        board.onStartCommand(new Intent(prefix + "STOP"), 0, 8);
        assertEquals(AudioService.PlaybackState.Stopped, board.getState());
        // STOP also clears the current track.
        assertFalse(board.hasTrack());
        idleFor(100);
        // 100 s later it is still stopped, so nothing left scheduled starts it again.
        assertEquals(AudioService.PlaybackState.Stopped, board.getState());

        // A playlist that the manager loads goes to the music player that waits for it.
        AudioPlaylistTest.saveTracks(host, 1, new String[]{"sankat_mochan.wav"}, new String[]{"Sankat Mochan"}, new String[]{""},
                new String[]{"ASSET"});
        // Detaches the playlist so the play command has to take its playlist from the manager.
        service.setPlaylist(null);
        // The play intent carries a PendingIntent for the manager's load command; once delivered,
        // the loaded playlist's single track plays.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.mivorio.dev385961.app374169.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, Audio44562_PlaylistManager.createLoadIntent(app, "Audio44562_playlist.json"), 0)), 0, 1);
        host.deliver();
        assertEquals("Sankat Mochan", service.getTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }
}
