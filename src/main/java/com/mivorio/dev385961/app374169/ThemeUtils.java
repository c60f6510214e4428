/*
 * Static helpers over Android themes. Two read an attribute of a context's theme as a colour or a
 * resource id, one builds a derived theme, and two read colours from such a theme with fixed
 * fallbacks.
 */
package com.mivorio.dev385961.app374169;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the app theme and from the toolbar theme it names.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour an attribute of the context's theme holds, or 0 when it has none. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference to a colour resource is followed, so data holds the
        // final colour value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The style an attribute of the context's theme points at, or 0 when it has none. */
    static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the given style applied over it. */
    static Resources.Theme resolveStyle(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying first leaves the context's own theme unchanged, so the new style is layered on
        // the copy only.
        theme.setTo(context.getTheme());
        // Passing true lets the style's values replace ones that the copied theme already set.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The primary text colour of the theme, the colour that reads on its toolbar. */
    static int contrastColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // White is returned when the theme does not define the attribute.
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /** Half the given colour and half the theme's toolbar colour. */
    static int blendColor(Resources.Theme theme, int color) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        int background = a.getColor(0, Color.BLACK);
        a.recycle();
        // Each channel is averaged with integer division: opaque white with opaque black gives
        // alpha 255 and red, green and blue 127.
        return Color.argb((Color.alpha(color) + Color.alpha(background)) / 2,
                (Color.red(color) + Color.red(background)) / 2,
                (Color.green(color) + Color.green(background)) / 2,
                (Color.blue(color) + Color.blue(background)) / 2);
    }
}
