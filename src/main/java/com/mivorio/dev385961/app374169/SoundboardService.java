/*
 * Plays sounds on the system stream through the shared audio-service base, driven by action
 * strings in start intents or by clients bound through a local binder. onStartCommand maps each
 * known action to a base-class operation, and play rewinds a sound that is already playing before
 * handing the intent to the base class. Once the player is prepared, onPrepared marks the state as
 * playing, updates the notification and starts the player. Audio focus is requested as transient
 * with ducking, through an AudioFocusRequest on API 26 and later and the legacy call before that.
 * The audioFocus field records whether focus is held, so repeated requests or abandons are
 * skipped.
 */
package com.mivorio.dev385961.app374169;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * The audio focus request, built on first use.
     */
    protected AudioFocusRequest focusRequest = null;

    /**
     * Sounds are routed to the system volume stream, not the media stream.
     */
    @Override
    final int getStreamType(){
        return AudioManager.STREAM_SYSTEM;
    }

    @Override
    final int getServiceType() {
        return 2;
    }

    @Override
    protected final void onPlaybackCompleted() {

    }

    @Override
    protected final void onPlaybackStopped() {

    }

    /**
     * Nothing to do when the URL changes.
     */
    @Override
    protected final void onUrlChanged(String url) { }

    /**
     * These action strings must match the literals tested in onStartCommand, so a change to one
     * needs the same change to the other.
     */
    @Override
    public final String getPlayAction(){
        return "com.mivorio.dev385961.app374169.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction(){
        return "com.mivorio.dev385961.app374169.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction(){
        return "com.mivorio.dev385961.app374169.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction(){
        return "com.mivorio.dev385961.app374169.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction(){
        return "com.mivorio.dev385961.app374169.soundboard.action.REWIND";
    }

    /*
     * Handles audio focus when playing the Soundboard sounds
     */

    /**
     * Builds the focus request once and returns it.
     */
    @Override
    final AudioFocusRequest buildFocusRequest(){
        // The request is built lazily and then reused, so abandoning focus passes the same request
        // object that was used to gain it.
        if(focusRequest == null){
            // With setWillPauseWhenDucked(true), the system does not duck this audio by itself but
            // reports the loss to focusHelper instead; a delayed focus gain is also accepted.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }
        return focusRequest;
    }

    @Override
    final void requestAudioFocus(){
        // AudioFocusRequest exists only from API 26, so older devices take the legacy path with
        // the same focus gain type.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if(audioFocus != AudioFocus.Focused) {
                // audioFocus becomes Focused only when the helper exists and the request succeeds;
                // otherwise it is left unchanged, so a later call tries again.
                if(focusHelper != null && focusHelper.requestFocus(buildFocusRequest()))
                    audioFocus = AudioFocus.Focused;
            }
        }
        else if(audioFocus != AudioFocus.Focused) {
            if(focusHelper != null && focusHelper.requestFocusLegacy(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
                audioFocus = AudioFocus.Focused;
        }
    }

    @Override
    final void abandonAudioFocus(){
        // Focus is given up only while it is held. A failed abandon leaves the state Focused, so
        // the next call retries.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if(audioFocus == AudioFocus.Focused && focusHelper != null) {
                if(focusHelper.abandonFocus(buildFocusRequest()))
                    audioFocus = AudioFocus.NoFocusNoDuck;
            }
        }
        else if(audioFocus == AudioFocus.Focused && focusHelper != null) {
            if (focusHelper.abandonFocusLegacy())
                audioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    /*
     * Service stuff
     */

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder wrapping this service so they can call it directly.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so nothing is done. Any unknown action also falls
        // through, and every path returns START_NOT_STICKY so the system does not recreate the
        // service after killing it.
        if(intent == null)
            return START_NOT_STICKY;

        String action = intent.getAction();
        if("com.mivorio.dev385961.app374169.soundboard.action.PLAY".equals(action))
            play(intent);
        else if("com.mivorio.dev385961.app374169.soundboard.action.PAUSE".equals(action))
            pause(true);
        else if("com.mivorio.dev385961.app374169.soundboard.action.SKIP".equals(action))
            skip();
        else if("com.mivorio.dev385961.app374169.soundboard.action.STOP".equals(action))
            stop();
        else if("com.mivorio.dev385961.app374169.soundboard.action.REWIND".equals(action))
            rewind();
        else if("com.mivorio.dev385961.app374169.soundboard.action.URL".equals(action))
            handleUrl(intent);
        else if("com.mivorio.dev385961.app374169.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            pauseIfPlaying();
        else if("com.mivorio.dev385961.app374169.soundboard.action.PLAY_IF_PAUSED".equals(action))
            playIfPaused(intent);

        return START_NOT_STICKY;
    }

    /**
     * Starts playback once the player is prepared.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state is set to Playing before startPlayer, so anything that checks playerState
        // during start already sees playback.
        setPlayerState(AudioService.PlaybackState.Playing);

        // Add a notification that we're playing the sound
        setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /**
     * Plays the sound from the intent.
     * @param intent An intent with the PLAY action.
     */
    @Override
    final void play(Intent intent){
        // If a sound is playing, go back to its beginning first.
        if(playerState == AudioService.PlaybackState.Playing && playerControl != null){
            // A player that cannot seek is not rewound, and the base play call then proceeds from
            // its current position.
            if(playerControl.canPerform(PlayerControl.PlayerAction.SEEK_TO)) {
                playerControl.seekTo(0);
            }
        }

        super.play(intent);
    }

    @Override
    protected final void onTrackProgress(String url, long milliseconds) {

    }

    @Override
    protected final void onPlaybackStarted() { }

    @Override
    protected final void onPlaybackPaused() { }

}
