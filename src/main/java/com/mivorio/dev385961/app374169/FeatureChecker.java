/*
 * Reports whether changing the wallpaper is blocked for the current user.
 */
package com.mivorio.dev385961.app374169;

import android.app.WallpaperManager;
import android.os.Build;

final class FeatureChecker {
    private FeatureChecker() {
    }

    /** The user may not change the wallpaper here, so photos are not saved to set it. */
    static boolean isSavingRestricted() {
        // The check does not exist before API 24, so the answer there is always false. It uses the
        // application's context.
        return Build.VERSION.SDK_INT >= 24
                && !WallpaperManager.getInstance(MivorioApplication.getInstance()).isSetWallpaperAllowed();
    }
}
