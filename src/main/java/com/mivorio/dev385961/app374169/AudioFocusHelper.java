/*
 * Wraps the AudioManager focus calls for an AudioService, both the request-object form used from
 * Android 8 on and the older listener form; each returns true only when the system reports
 * success. The class is also the focus listener: onAudioFocusChange turns the system's change code
 * into an AudioFocus value and passes it to the service, together with a flag that says whether
 * the loss is permanent.
 */
package com.mivorio.dev385961.app374169;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks the AudioManager for audio focus for a player service and tells it when focus changes:
 * a loss pauses it, a transient loss that allows ducking lowers its volume, a gain resumes it.
 */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocusLegacy(int durationHint) {
        // The legacy form registers this object as the listener and uses the service's stream
        // type.
        return audioManager.requestAudioFocus(this, service.getStreamType(), durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocusLegacy() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Every gain is positive; every loss negative.
        service.onFocusChanged(focusChange > 0 ? AudioFocus.Focused
                : focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ? AudioFocus.NoFocusCanDuck
                : AudioFocus.NoFocusNoDuck, focusChange == AudioManager.AUDIOFOCUS_LOSS);
    }
}
