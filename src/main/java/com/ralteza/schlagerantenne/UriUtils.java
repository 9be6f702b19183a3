package com.ralteza.schlagerantenne;

import android.net.Uri;

/** Tests and texts for link URIs of the web screen. */
public final class UriUtils {
    /** Longest text formatForDisplay returns, "..." included. */
    static final int MAX_DISPLAY_LENGTH = 60;

    private UriUtils() {}

    /** An Android intent: link (intent://...#Intent;...;end). */
    public static boolean isIntentUri(Uri uri) {
        // Schemes are compared without case. A relative URI has a null scheme and gives false.
        return uri != null && "intent".equalsIgnoreCase(uri.getScheme());
    }

    /** An http or https address, which the WebView loads itself. */
    public static boolean isWebUrl(Uri uri) {
        return uri != null && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()));
    }

    /** The URI as a user reads it: without its "#..." tail (an intent's extras) and with %-escapes decoded. */
    public static String getDisplayString(Uri uri) {
        if (uri == null) return "";
        String s = uri.toString();
        int hash = s.indexOf('#');
        // The tail is cut before decoding, so an escaped %23 in the path is not mistaken for the
        // start of the fragment.
        return Uri.decode(hash < 0 ? s : s.substring(0, hash));
    }

    /** Drops "http://" or "https://" and a final "/", and shortens the rest to MAX_DISPLAY_LENGTH. */
    public static String formatForDisplay(String text) {
        if (text == null) return "";
        String s = text.trim().replaceFirst("(?i)^https?://", "").replaceFirst("/$", "");
        // A 70-character text keeps 57 characters, plus "..." for a total of 60.
        return s.length() <= MAX_DISPLAY_LENGTH ? s : s.substring(0, MAX_DISPLAY_LENGTH - 3) + "...";
    }

    /** Removes all whitespace, raw or %-escaped (%20, %09, %0A, %0D), e.g. from a phone number. */
    public static Uri stripWhitespace(Uri uri) {
        if (uri == null) return null;
        // Works on the encoded string, matching the escapes in either case (%0a or %0A). Raw
        // whitespace is removed as well.
        return Uri.parse(uri.toString().replaceAll("\\s+|%20|%09|%0[aAdD]", ""));
    }
}
