/*
 * Holds player preferences as static calls; getPlayerType ignores its context argument.
 */
package com.mivorio.dev385961.app374169;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** Tracks are played as they stream in; no other player is offered. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
