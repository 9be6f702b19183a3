package com.ralteza.schlagerantenne;

import android.content.Intent;
import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes link URIs from web pages fit for an intent. prepareUri takes a bit set of the rules below;
 * the web screen passes PHONE_AND_MARKET for tel, sms, smsto and market, MAIL_AND_GEO for mailto
 * and geo, and VIDEO for vnd.youtube. The rules run in the order listed.
 */
public final class IntentFactory {
    /** Leading and trailing raw whitespace is removed; %-escapes are content and stay. */
    public static final int TRIM = 1 << 10;
    /** Raw tabs and line breaks are removed anywhere, as browsers do with hrefs; %09, %0A and %0D stay. */
    public static final int DROP_LINE_BREAKS = 1 << 8;
    /** The scheme is put in lower case: intent filters compare schemes case-sensitively. */
    public static final int LOWER_CASE_SCHEME = 1 << 12;
    /** "scheme://x" becomes "scheme:x", for schemes without an authority (mailto://a@b -> mailto:a@b). */
    public static final int OPAQUE = 1 << 1;
    /** The "#..." tail is dropped: these schemes have no fragment, it would end up in the address. */
    public static final int DROP_FRAGMENT = 1 << 3;
    /** A "?" with nothing after it is dropped. */
    public static final int DROP_EMPTY_QUERY = 1 << 0;
    /** Slashes ending the part before query and fragment are dropped ("vnd.youtube:ID/" -> "vnd.youtube:ID"). */
    public static final int DROP_TRAILING_SLASH = 1 << 2;
    /** %-escapes of unreserved characters (letters, digits, "-._~") are decoded (RFC 3986, 6.2.2.2). */
    public static final int DECODE_UNRESERVED = 1 << 5;
    /** "%2B" before the query becomes "+", the international prefix of a number (tel:%2B49 -> tel:+49). */
    public static final int PLUS_PREFIX = 1 << 4;

    public static final int PHONE_AND_MARKET = TRIM | DROP_LINE_BREAKS | LOWER_CASE_SCHEME | DROP_FRAGMENT | DECODE_UNRESERVED | PLUS_PREFIX;
    public static final int MAIL_AND_GEO = TRIM | DROP_LINE_BREAKS | LOWER_CASE_SCHEME | OPAQUE | DROP_FRAGMENT | DECODE_UNRESERVED;
    public static final int VIDEO = TRIM | DROP_LINE_BREAKS | LOWER_CASE_SCHEME | OPAQUE | DROP_EMPTY_QUERY | DROP_TRAILING_SLASH;

    private static final Pattern ESCAPE = Pattern.compile("%([0-9A-Fa-f]{2})");

    private IntentFactory() {}

    public static Uri prepareUri(Uri uri, int flags) {
        if (uri == null) return null;
        String s = uri.toString();
        // TRIM runs before DROP_LINE_BREAKS; it removes any whitespace at both ends, line breaks
        // included.
        if ((flags & TRIM) != 0) s = s.replaceAll("^\\s+|\\s+$", "");
        if ((flags & DROP_LINE_BREAKS) != 0) s = s.replaceAll("[\\t\\r\\n]", "");
        int colon = s.indexOf(':');
        // Without a colon there is no scheme, so only the whitespace rules apply.
        if (colon < 0) return Uri.parse(s);
        String scheme = s.substring(0, colon);
        String rest = s.substring(colon + 1);
        if ((flags & LOWER_CASE_SCHEME) != 0) scheme = scheme.toLowerCase(java.util.Locale.ROOT);
        if ((flags & OPAQUE) != 0 && rest.startsWith("//")) rest = rest.substring(2);
        // Cutting the fragment first leaves end marking only the query or the end of the string.
        if ((flags & DROP_FRAGMENT) != 0 && rest.indexOf('#') >= 0) rest = rest.substring(0, rest.indexOf('#'));
        // end is the index of the first "?" or "#", or the length; the rules below edit only the
        // part before it.
        int end = firstOf(rest, "?#");
        // "vnd.youtube:ID?" and "vnd.youtube:ID?#x" both lose the "?"; end then points at the "#"
        // or the end.
        if ((flags & DROP_EMPTY_QUERY) != 0 && rest.startsWith("?", end) && firstOf(rest.substring(end + 1), "#") == 0) {
            rest = rest.substring(0, end) + rest.substring(end + 1);
        }
        if ((flags & DROP_TRAILING_SLASH) != 0) {
            int cut = end;
            while (cut > 0 && rest.charAt(cut - 1) == '/') cut--;
            rest = rest.substring(0, cut) + rest.substring(end);
            // end follows the cut, so the later rules work on the shortened part.
            end = cut;
        }
        if ((flags & PLUS_PREFIX) != 0) {
            // Only the part before the query changes; a %2B in the query stays.
            rest = rest.substring(0, end).replaceAll("%2[bB]", "+") + rest.substring(end);
        }
        if ((flags & DECODE_UNRESERVED) != 0) {
            Matcher m = ESCAPE.matcher(rest);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                // Two hex digits give 0 to 255; "%41" becomes "A", while "%2F" and non-ASCII
                // values stay escaped. This covers the query too.
                char c = (char) Integer.parseInt(m.group(1), 16);
                boolean unreserved = Character.isLetterOrDigit(c) && c < 128 || "-._~".indexOf(c) >= 0;
                // quoteReplacement keeps the replacement from being read as a group reference.
                m.appendReplacement(sb, Matcher.quoteReplacement(unreserved ? String.valueOf(c) : m.group()));
            }
            rest = m.appendTail(sb).toString();
        }
        return Uri.parse(scheme + ":" + rest);
    }

    /**
     * Turns a custom-scheme URI (myapp://path?x=1) into an intent: URI that views it
     * (intent://path?x=1#Intent;scheme=myapp;action=android.intent.action.VIEW;end).
     */
    public static Uri toIntentUri(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The BROWSABLE category is written into the intent: URI along with the action.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME));
    }

    private static int firstOf(String s, String chars) {
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) >= 0) return i;
        }
        return s.length();
    }
}
