/*
 * Has one value, STREAM, the only answer PodcastPreferences gives.
 */
package com.mivorio.dev385961.app374169;

/** How tracks reach the player. */
enum PlayerType {
    STREAM
}
