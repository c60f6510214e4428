/*
 * Starts the activity that an intent names from the given activity; a static helper with no
 * instances.
 */
package com.mivorio.dev385961.app374169;

import android.app.Activity;
import android.content.Intent;

final class Navigator {
    private Navigator() {
    }

    /** Opens the screen that the intent names. */
    static void navigate(Activity from, Intent intent) {
        from.startActivity(intent);
    }
}
