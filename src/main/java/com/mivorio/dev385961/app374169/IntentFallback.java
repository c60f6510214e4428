/*
 * Tells the set-as flow how this build behaves: attaching is always offered and no fallback dialog
 * exists, with the wallpaper chooser as the only action.
 */
package com.mivorio.dev385961.app374169;

import android.app.Activity;
import android.content.Intent;

/**
 * What "set picture as" does when no app takes the picture: the photo is set as the wallpaper
 * directly, as no fallback dialog is offered.
 */
final class IntentFallback {
    private IntentFallback() {
    }

    /** Apps can take a picture through ATTACH_DATA. */
    static boolean isAttachSupported() {
        return true;
    }

    static boolean hasFallbackDialog() {
        return false;
    }

    /** Opens the system's wallpaper picker. */
    static void showFallbackDialog(Activity activity) {
        // The chooser lists the apps that handle ACTION_SET_WALLPAPER under the
        // set_as_chooser_title title, and it is started from the given activity.
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
                activity.getString(R.string.set_as_chooser_title)));
    }
}
