/*
 * Each helper asks the given context's theme for one attribute and turns a missing value into 0 or
 * the caller's fallback. getColor backs both text color helpers and recycles its TypedArray
 * itself.
 */
package com.mivorio.dev241278.app329489;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values out of the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource (e.g. a style) a theme attribute points to, or 0 when the theme lacks the
     * attribute.
     */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a chain of attribute references is followed to the final value.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // resourceId is also 0 when the attribute holds an inline value, such as a literal color,
        // rather than a resource reference.
        return value.resourceId;
    }

    /** A context that uses the given theme on top of the context's own. */
    public static Context getThemedContext(Context context, int themeResId) {
        // Each call creates a new wrapper, and resources from it resolve against the base theme
        // with themeResId applied over it.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's textColorPrimary (a color list gives its default color), black when absent. */
    public static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's textColorSecondary, or fallback when absent. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // The one-element array means index 0 in the TypedArray is the requested attribute.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // Recycling in finally returns the TypedArray even if getColor throws; it must not be
            // used after this.
            a.recycle();
        }
    }
}
