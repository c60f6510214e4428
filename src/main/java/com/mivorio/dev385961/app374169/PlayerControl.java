/*
 * Wraps a prepared MediaPlayer with a flag saying whether it may seek. Every action except SEEK_TO
 * is always allowed, and seekTo on an unseekable player silently does nothing.
 */
package com.mivorio.dev385961.app374169;

import android.media.MediaPlayer;

/**
 * The prepared player of the current track, and what it can do: a live stream cannot seek.
 */
final class PlayerControl {
    enum PlayerAction { SEEK_TO }

    private final MediaPlayer player;
    private final boolean seekable;

    PlayerControl(MediaPlayer player, boolean seekable) {
        this.player = player;
        this.seekable = seekable;
    }

    boolean canPerform(PlayerAction action) {
        return action != PlayerAction.SEEK_TO || seekable;
    }

    void seekTo(int milliseconds) {
        if (canPerform(PlayerAction.SEEK_TO)) {
            player.seekTo(milliseconds);
        }
    }
}
