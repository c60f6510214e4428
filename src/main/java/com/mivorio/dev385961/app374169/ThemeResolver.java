/*
 * Static helpers: the theme colour is the theme's colorPrimary, read through ThemeUtils, and the
 * name is the application label that the package manager loads.
 */
package com.mivorio.dev385961.app374169;

import android.content.Context;

/**
 * The app's theme colour, and the app's name for texts that have no other subject.
 */
final class ThemeResolver {
    private ThemeResolver() {
    }

    static int getThemeColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    /** The app's name, which stands in a text when nothing more specific is known. */
    static String resolveString(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
