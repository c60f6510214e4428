/*
 * Supplies the layout resource that feed screens inflate for each list row, without regard to
 * which activity asks.
 */
package com.mivorio.dev385961.app374169;

import android.app.Activity;

final class LayoutConfig {
    private LayoutConfig() {
    }

    /** The layout of one row of a feed screen's list. */
    static int getLayoutId(Activity activity) {
        return R.layout.feed_row;
    }
}
