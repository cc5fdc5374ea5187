package com.mivorio.dev672877.app1011889;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;

/** Reads colours and styles from a context's theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour the theme gives the attribute, or 0 when it gives none. */
    public static int getColorAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The resource id (a style, for R.attr.toolbar_theme) the theme gives the attribute, or 0. */
    public static int getThemeResId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The context with the style laid over its theme. */
    public static Context getStyledContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour (android:textColorPrimary). */
    public static int getPrimaryTextColor(Context context) {
        return getColorAttr(context, android.R.attr.textColorPrimary);
    }

    /**
     * The primary colour at the strength (alpha) of the theme's secondary text colour
     * (android:textColorSecondary), so secondary items look fainter in the same hue.
     */
    public static int getSecondaryTextColor(Context context, int primaryColor) {
        int alpha = Color.alpha(getColorAttr(context, android.R.attr.textColorSecondary));
        return (primaryColor & 0x00FFFFFF) | (alpha << 24);
    }
}
