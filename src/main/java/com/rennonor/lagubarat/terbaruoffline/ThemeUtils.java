/*
 * Static helpers that read colours and resource ids from a context's theme, and derive contrasting
 * and blended colours from ARGB ints.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours and resources from the current theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour that a theme attribute holds, or 0 if the theme has none. */
    public static int resolveAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value; data holds the colour when that
        // value is a colour literal.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The resource (e.g. a theme overlay) that a theme attribute names, or 0 if none. */
    public static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary colour of the context's theme with the given overlay applied on top. */
    public static int resolveThemeColor(Context context, int themeRes) {
        // A fresh theme copied from the context's, so applying the overlay leaves the context's
        // own theme untouched.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // force true lets the overlay replace values the copied theme already sets.
        theme.applyStyle(themeRes, true);
        TypedValue value = new TypedValue();
        return theme.resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : 0;
    }

    /** Near-white on a dark colour, near-black on a light one. */
    public static int contrastingColor(int color) {
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        // Weighted luminance runs 0 to 255, with 127.5 as its midpoint. Pure yellow gives
        // 0.299*255 + 0.587*255 = 225.9, so it gets dark text. Both results carry alpha 0xdf, 223
        // of 255.
        return luminance > 127.5 ? 0xdf000000 : 0xdfffffff;
    }

    /** The colour halfway between the two. */
    public static int mixColor(int color1, int color2) {
        // Integer halving rounds down: 255 and 0 give 127 in each channel, alpha included.
        return Color.argb((Color.alpha(color1) + Color.alpha(color2)) / 2,
                (Color.red(color1) + Color.red(color2)) / 2,
                (Color.green(color1) + Color.green(color2)) / 2,
                (Color.blue(color1) + Color.blue(color2)) / 2);
    }
}
