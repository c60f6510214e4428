/*
 * Runs a MediaPlayer for a playlist as both a started and a bound service. Commands arrive as
 * intent actions in onStartCommand; play, skip and rewind move the playlist's current index and
 * call startTrack, which builds a fresh player and prepares it asynchronously. onPrepared then
 * seeks, marks the state Playing, shows the foreground notification and starts playback with audio
 * focus. Completion, errors and focus changes come back through listeners. Every state change is
 * copied into the playlist and sent as a local broadcast, and a static reference to the running
 * music instance lets newly loaded playlists replace the one it holds.
 */
package com.mivorio.dev385961.app374169;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: asset tracks from the playlist's asset
 * folder, the others by uri. It follows the playlist's order and repeat mode when a track ends or
 * next and previous are pressed, holds audio focus while playing, shows a notification, and
 * reports its state in local broadcasts. Subclasses change the actions and hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared runs.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Prefix of every action, extra and broadcast name; receivers must build the same strings.
     */
    private static final String PREFIX = "com.mivorio.dev385961.app374169.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_URL = PREFIX + "extra.URL";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String CHANNEL_ID = "audio_playback";

    /** The running instance, so the playlist manager can keep its playlist in step. */
    private static volatile AudioService running;

    /**
     * Bound to the main looper, so a playlist reported from another thread is adopted on the main
     * thread, where onStartCommand also runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private MediaPlayer mediaPlayer;
    /** The track that mediaPlayer holds. */
    private AudioItem playerItem;
    private AudioFocusRequest focusRequest;
    /**
     * Set when a temporary loss of focus paused playback; the next gain resumes playback and
     * clears it.
     */
    private boolean resumeOnFocusGain;
    /**
     * Track index of a play request made before any playlist existed; -1 when no request is
     * waiting.
     */
    private int pendingIndex = -1;
    /** Where the next prepared track starts, in milliseconds; used once. */
    int startPosition;
    /**
     * Written only through setPlayerState, which copies it into the playlist and broadcasts it.
     */
    PlaybackState playerState = PlaybackState.Stopped;
    /** The prepared player of the current track; null until it is prepared. */
    PlayerControl playerControl;
    AudioFocusHelper focusHelper;
    /**
     * Starts without focus; requestAudioFocus and abandonAudioFocus change it only when the system
     * agrees, and onFocusChanged sets whatever the system reports.
     */
    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;

    static void onPlaylistLoaded(Playlist loaded) {
        adoptLater(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        adoptLater(expanded);
    }

    /**
     * Does nothing when no music service is running or the playlist is null; the posted task keeps
     * the service that was running at the moment of the call.
     */
    private static void adoptLater(final Playlist newPlaylist) {
        final AudioService service = running;
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adoptPlaylist(newPlaylist);
                }
            });
        }
    }

    /**
     * A new copy of the playlist this service holds replaces it, keeping the current track,
     * order, repeat mode and state. A play request that waited for a playlist starts now.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        // With no playlist held, a new one is taken only when a play request is waiting for it,
        // and that request then starts; otherwise the new playlist is ignored.
        if (playlist == null) {
            if (pendingIndex >= 0) {
                playlist = newPlaylist;
                playlist.setCurrentIndex(pendingIndex);
                pendingIndex = -1;
                startTrack();
            }
            return;
        }
        // Skips the object already held and any playlist for which isSameAs is false, so an
        // unrelated load never replaces what is playing.
        if (playlist == newPlaylist || !playlist.isSameAs(newPlaylist)) {
            return;
        }
        AudioItem current = playlist.getCurrentItem();
        // Looks the current item up with equals first; a reloaded item whose title changed fails
        // equals but is still found by its uri in the loop below.
        int index = current != null ? newPlaylist.items.indexOf(current) : -1;
        // As the screen finds it: by item, else by its address.
        for (int i = 0; index < 0 && i < newPlaylist.size(); i++) {
            // The loop ends at the first match, because index is then no longer negative.
            index = isSameTrack(current, newPlaylist.items.get(i)) ? i : -1;
        }
        newPlaylist.setCurrentIndex(index);
        // Order, repeat mode and state are carried over, so the user's choices and the shown state
        // survive the reload.
        newPlaylist.order = playlist.order;
        newPlaylist.repeatMode = playlist.repeatMode;
        newPlaylist.playerState = playerState;
        playlist = newPlaylist;
    }

    /** The same track by its address, ignoring case. */
    private static boolean isSameTrack(AudioItem a, AudioItem b) {
        // False when either item or the first uri is null; equalsIgnoreCase also gives false when
        // the second uri is null.
        return a != null && b != null && a.uri != null && a.uri.equalsIgnoreCase(b.uri);
    }

    int getStreamType() {
        // Used both for the audio attributes and for legacy focus requests, so overriding it moves
        // all playback to another stream.
        return AudioManager.STREAM_MUSIC;
    }

    /** 1 for the music player, 2 for the soundboard; also the id of its notification. */
    int getServiceType() {
        return 1;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getSkipAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.PREV";
    }

    /**
     * Next and previous use the skip and rewind actions unless a subclass overrides them.
     */
    public String getNextAction() {
        return getSkipAction();
    }

    public String getPrevAction() {
        return getRewindAction();
    }

    /** The end of a track: the next one plays as the playlist's order and repeat mode say. */
    protected void onPlaybackCompleted() {
        // When advance returns false, no track starts and the state stays Stopped, as the
        // completion listener set it.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startTrack();
        }
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackStarted() {
    }

    protected void onPlaybackPaused() {
    }

    /** A new track was chosen. */
    protected void onUrlChanged(String url) {
        sendLocal(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
    }

    /** The position moved by a seek. */
    protected void onTrackProgress(String url, long milliseconds) {
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        // The int cast cannot lose anything here, because seekTo passes an int.
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", (int) milliseconds);
        sendLocal(intent);
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    AudioFocusRequest buildFocusRequest() {
        // Built once and reused, because on Android 8 and later abandonAudioFocusRequest must be
        // given the same request that was granted; focusHelper must already exist, since it is
        // captured as the listener.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        // Skipped when focus is already held or when onCreate has not yet run; audioFocus changes
        // only when the system grants the request.
        if (audioFocus != AudioFocus.Focused && focusHelper != null
                && (Build.VERSION.SDK_INT >= 26 ? focusHelper.requestFocus(buildFocusRequest())
                : focusHelper.requestFocusLegacy(AudioManager.AUDIOFOCUS_GAIN))) {
            audioFocus = AudioFocus.Focused;
        }
    }

    void abandonAudioFocus() {
        // Only focus that is held is given up, and the state drops to NoFocusNoDuck only when the
        // system confirms.
        if (audioFocus == AudioFocus.Focused && focusHelper != null
                && (Build.VERSION.SDK_INT >= 26 ? focusHelper.abandonFocus(buildFocusRequest())
                : focusHelper.abandonFocusLegacy())) {
            audioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    /** Focus changed: a loss pauses (to resume on gain unless it is permanent), ducking lowers the volume. */
    void onFocusChanged(AudioFocus focus, boolean permanentLoss) {
        // The new focus is stored even when no player is prepared, so a later requestAudioFocus
        // sees it.
        audioFocus = focus;
        if (mediaPlayer == null || playerControl == null) {
            return;
        }
        if (focus == AudioFocus.Focused) {
            // Full volume undoes any earlier ducking.
            mediaPlayer.setVolume(1f, 1f);
            // Resumes only when a loss set resumeOnFocusGain, and clears the flag so the resume
            // happens once.
            if (resumeOnFocusGain && playerState == PlaybackState.Paused) {
                resumeOnFocusGain = false;
                setPlayerState(PlaybackState.Playing);
                startPlayer();
            }
        } else if (focus == AudioFocus.NoFocusCanDuck) {
            // While ducking, playback goes on at 20 percent volume.
            mediaPlayer.setVolume(0.2f, 0.2f);
        } else if (playerState == PlaybackState.Playing) {
            // A permanent loss pauses for good and a temporary one marks the pause for resuming;
            // pause(false) keeps audioFocus as just set instead of calling abandonAudioFocus.
            resumeOnFocusGain = !permanentLoss;
            pause(false);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Only the music player is kept in step with the playlist manager, not the soundboard.
        if (getServiceType() == 1) {
            running = this;
        }
        // Created before any command arrives, because buildFocusRequest and the focus calls use
        // it.
        focusHelper = new AudioFocusHelper(this);
        // Notification channels exist only from Android 8 on; low importance keeps the playback
        // notification silent.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.Audio44562_activity_title), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // The player is released before focus is given up; running is cleared only when it still
        // points here, so a newer instance stays registered.
        releasePlayer();
        abandonAudioFocus();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and only returns.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        // START_NOT_STICKY means the system does not restart the service by itself after killing
        // it.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at TRACK_INDEX (the current one without it), or the sound at URL. The
     * current track resumes when paused and goes on when playing. Without a playlist the request
     * waits for the one that PLAYLIST_LOAD_INTENT loads.
     */
    void play(Intent intent) {
        // A URL extra first swaps in a one-track playlist, so the rest of this method works on it.
        handleUrl(intent);
        if (playlist == null) {
            // A negative index becomes 0, and the request waits until adoptPlaylist receives a
            // playlist.
            pendingIndex = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), 0);
            PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            if (load != null) {
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the waiting request, so no later playlist
                    // starts it.
                    pendingIndex = -1;
                }
            }
            return;
        }
        // Without TRACK_INDEX, the current index is used.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        // The screen may have set the index already: the player must hold that very track.
        if (playlist.isCurrentIndex(index) && playerControl != null && isSameTrack(playlist.getItem(index), playerItem)) {
            // For the same prepared track, a paused one resumes and a playing one carries on;
            // after completion the state is Stopped while the player is still held, so the track
            // falls through and starts again.
            if (playerState == PlaybackState.Paused) {
                setPlayerState(PlaybackState.Playing);
                startPlayer();
            }
            if (playerState == PlaybackState.Playing) {
                return;
            }
        }
        playlist.setCurrentIndex(index);
        // When the playlist cannot play the chosen index, it moves on as a manual skip would
        // before the track starts.
        if (!playlist.canPlayIndex(index)) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        startTrack();
    }

    /** A URL extra makes that sound the one-track playlist, unless it is the current track. */
    void handleUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        AudioItem current = getCurrentItem();
        // Nothing happens without a URL, or when the URL is already the current track's uri.
        if (url == null || (current != null && url.equals(current.uri))) {
            return;
        }
        AudioItem.Builder itemBuilder = new AudioItem.Builder();
        itemBuilder.uri = url;
        itemBuilder.title = intent.getStringExtra(EXTRA_TITLE);
        // Anything that starts with "http" becomes a URL track, and everything else a FILE track.
        itemBuilder.type = url.startsWith("http") ? AudioItem.TrackType.URL : AudioItem.TrackType.FILE;
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(url, itemBuilder.title);
        builder.items = new java.util.ArrayList<>();
        builder.items.add(itemBuilder.build());
        builder.currentIndex = 0;
        // The running track is stopped before the playlist is swapped, so its player does not keep
        // playing under the new playlist.
        if (playerState != PlaybackState.Stopped) {
            stop();
        }
        playlist = builder.build();
        // Listeners hear of the new track at once, although nothing is prepared yet.
        onUrlChanged(url);
    }

    void pause(boolean giveUpFocus) {
        // Only a playing track that has a player is paused; in any other state this does nothing.
        if (playerState == PlaybackState.Playing && mediaPlayer != null) {
            mediaPlayer.pause();
            setPlayerState(PlaybackState.Paused);
            if (giveUpFocus) {
                abandonAudioFocus();
            }
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        if (playerState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playerState == PlaybackState.Paused) {
            play(intent);
        }
    }

    void skip() {
        // Does nothing when advance reports that there is no next track.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            startTrack();
        }
    }

    void rewind() {
        if (playlist != null && playlist.size() > 0) {
            // Any non-empty playlist moves back and the track then starts from the beginning, even
            // when the index did not change.
            playlist.moveToPrevious();
            startTrack();
        }
    }

    void stop() {
        // Leaves the foreground and removes the notification, but keeps the playlist and its
        // current index, so play can start the track again.
        releasePlayer();
        setPlayerState(PlaybackState.Stopped);
        abandonAudioFocus();
        stopForeground(true);
        onPlaybackStopped();
    }

    /** Prepares the current track; onPrepared starts it. */
    private void startTrack() {
        final AudioItem item = getCurrentItem();
        // With no current item, everything stops instead of preparing.
        if (item == null) {
            stop();
            return;
        }
        // The old player is released before a new one is built, so at most one MediaPlayer exists
        // at a time.
        releasePlayer();
        playerItem = item;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(getAudioAttributes());
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // The second argument is false only for live streams; playerControl stays null
                // until this point, which getPosition, getDuration and seekTo depend on.
                playerControl = new PlayerControl(player, !item.type.isStream());
                AudioService.this.onPrepared(player);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Completion leaves the foreground, gives up focus and sets Stopped before
                // onPlaybackCompleted can start the next track, which then sets its own state.
                stopForeground(true);
                abandonAudioFocus();
                setPlayerState(PlaybackState.Stopped);
                onPlaybackCompleted();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                fail();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // With a folder set, the asset is opened at folder/uri; for example folder
                // "sounds" and uri "a.mp3" open "sounds/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                mediaPlayer.setDataSource(this, Uri.parse(item.uri));
            }
            // The state and track-change broadcasts go out before prepareAsync, whose result
            // arrives later in onPrepared.
            setPlayerState(PlaybackState.Preparing);
            onUrlChanged(item.uri);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * Works like stop but skips onPlaybackStopped, and broadcasts ERROR with the unable-to-play
     * message instead.
     */
    private void fail() {
        releasePlayer();
        setPlayerState(PlaybackState.Stopped);
        abandonAudioFocus();
        stopForeground(true);
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play));
        sendLocal(intent);
    }

    private void releasePlayer() {
        // playerControl is cleared first, so getPosition and getDuration return -1 instead of
        // touching a released player.
        playerControl = null;
        playerItem = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // startPosition applies to this one preparation only and is reset to 0 every time.
        if (startPosition > 0) {
            player.seekTo(startPosition);
        }
        startPosition = 0;
        setPlayerState(PlaybackState.Playing);
        // setNotificationText calls startForeground, so from here on playback runs as a foreground
        // service.
        setNotificationText(getCurrentTitle());
        startPlayer();
    }

    void startPlayer() {
        // Focus is requested first, but playback starts even when the request is refused.
        requestAudioFocus();
        mediaPlayer.setVolume(1f, 1f);
        mediaPlayer.start();
        onPlaybackStarted();
    }

    void setPlayerState(PlaybackState state) {
        playerState = state;
        // The state is copied into the playlist, and the broadcast carries the service type so
        // receivers can tell the music player from the soundboard.
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", getServiceType());
        sendLocal(intent);
    }

    /** Shows the text in the service's notification, keeping the service in the foreground. */
    void setNotificationText(String text) {
        // The service type is also the notification id, so the music player and the soundboard
        // each keep their own notification; setOnlyAlertOnce keeps title updates from alerting
        // again.
        startForeground(getServiceType(), new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .build());
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        sendLocal(intent);
    }

    private void sendLocal(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    String getCurrentTitle() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return getString(R.string.no_track);
        }
        // A missing or empty title falls back to the uri.
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    String getTitle() {
        return getCurrentTitle();
    }

    PlaybackState getState() {
        return playerState;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** With autoplay set, the playlist's current track starts at once if nothing plays. */
    void setAutoPlay(boolean autoPlay) {
        // Starts only from Stopped and only when there is a current item; a paused or playing
        // track is left alone.
        if (autoPlay && playerState == PlaybackState.Stopped && getCurrentItem() != null) {
            startTrack();
        }
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    boolean hasTrack() {
        // A Stopped service counts as having no track, even when the playlist has a current item.
        return playerState != PlaybackState.Stopped && getCurrentItem() != null;
    }

    boolean isPlaying() {
        return playerState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playerState == PlaybackState.Paused;
    }

    /** Playing a live stream. */
    boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // True only while playing, so a paused live stream gives false.
        return isPlaying() && item != null && item.type.isStream();
    }

    /** The current track comes over the network rather than from the device. */
    boolean isStreamingTrack() {
        AudioItem item = getCurrentItem();
        // Checks only the address, so any http or https track counts, whether it plays or not.
        return item != null && item.isLink();
    }

    /** In milliseconds; -1 when no track is prepared. */
    int getPosition() {
        // playerControl is non-null only between onPrepared and the next release, so mediaPlayer
        // is prepared whenever it is read here.
        return playerControl != null ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 when unknown. */
    int getDuration() {
        return playerControl != null ? mediaPlayer.getDuration() : -1;
    }

    void seekTo(int milliseconds) {
        // Seeks only when the control allows it, then broadcasts the new position.
        if (playerControl != null && playerControl.canPerform(PlayerControl.PlayerAction.SEEK_TO)) {
            playerControl.seekTo(milliseconds);
            AudioItem item = getCurrentItem();
            onTrackProgress(item != null ? item.uri : null, milliseconds);
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported as defaults, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.PlaylistOrder getShuffleMode() {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }
}
