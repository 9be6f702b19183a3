package com.ralteza.schlagerantenne;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/** The app's navigation settings, read from resources. */
public final class AppUtils {
    /** Navigation styles by mode number. */
    private static final List<String> NAVIGATION_STYLES = Arrays.asList("menu", "material");

    public static int getNavigationMode(Context context) {
        // The style comes from the string resource navigation_style.
        return getNavigationMode(context.getString(R.string.navigation_style));
    }

    static int getNavigationMode(String navigationStyle) {
        // "menu" gives 0, "material" gives 1, and any other style gives -1. The match is
        // case-sensitive.
        return NAVIGATION_STYLES.indexOf(navigationStyle);
    }

    /** Top-level class names are relative to the package when they start with a dot. */
    static String getClassName(Context context, String name) {
        // In package com.ralteza.schlagerantenne, ".Main" becomes
        // "com.ralteza.schlagerantenne.Main".
        return name.startsWith(".") ? context.getPackageName() + name : name;
    }

    /** The first top-level screen is the launcher screen. */
    static String getLauncherClassName(Context context) {
        // The array must hold at least one entry, or indexing [0] throws.
        return getClassName(context, context.getResources().getStringArray(R.array.activity_000_classes)[0]);
    }
}
