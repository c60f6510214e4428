/*
 * The focus states a player tracks: no focus and must stop, no focus but may play quietly, or
 * focus held.
 */
package com.mivorio.dev385961.app374169;

/** Whether a player holds audio focus, and if not, whether it may play quietly. */
enum AudioFocus {
    NoFocusNoDuck, NoFocusCanDuck, Focused
}
