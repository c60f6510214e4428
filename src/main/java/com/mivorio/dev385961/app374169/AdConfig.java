/*
 * Names the two screen positions, UP and DOWN, where a banner can be placed.
 */
package com.mivorio.dev385961.app374169;

/**
 * Stand-in for the ad service's settings: where a banner sits on the screen.
 */
final class AdConfig {
    private AdConfig() {
    }

    enum AdPosition { UP, DOWN }
}
