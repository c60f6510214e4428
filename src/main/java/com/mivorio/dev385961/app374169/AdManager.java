/*
 * Provides the ad calls the app makes, and none of them does any work: showBanner only forwards to
 * loadAd and does not use the position, and loadAd and reset have empty bodies.
 */
package com.mivorio.dev385961.app374169;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: no ad is requested or shown, and
 * the ad area stays empty.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    static void showBanner(Activity activity, LinearLayout adLayout, AdConfig.AdPosition position) {
        loadAd(activity, adLayout);
    }

    static void reset() {
    }
}
