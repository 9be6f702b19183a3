package com.ralteza.schlagerantenne;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and themes from theme attributes. */
public final class ThemeUtils {
    /** Returns the theme a theme attribute points at, or 0 when it is not set. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference chain is followed to the final resource. The result
        // is 0 when the attribute is not in the theme.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTextColor(Context context) {
        // Falls back to opaque black when the theme has no primary text colour.
        return getColor(context, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /** The theme's control colour, or the given colour when the theme has none. */
    public static int getTintColor(Context context, int color) {
        return getColor(context, android.R.attr.colorControlNormal, color);
    }

    static int getColor(Context context, int attr, int fallback) {
        // Index 0 in the TypedArray is the single attribute asked for here.
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, fallback);
        // The colour is read before recycling, because a recycled TypedArray must not be used
        // again.
        values.recycle();
        return color;
    }
}
