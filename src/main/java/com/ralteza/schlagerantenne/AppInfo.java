package com.ralteza.schlagerantenne;

import android.content.Context;

/** The app's name and accent colour. */
public final class AppInfo {
    /** The theme's accent colour. */
    public static int getAccentColor(Context context) {
        // -1 is passed as the default colour.
        return ThemeUtils.getColor(context, android.R.attr.colorAccent, -1);
    }

    /** The app's label; the accent colour does not change it. */
    public static String getName(Context context, int accentColor) {
        // The accentColor argument is never read.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
