package com.ralteza.schlagerantenne;

import java.util.Locale;

/**
 * Listener figures of a SHOUTcast stream server, as its /7.html page reports them. The figures
 * are 0 and the stream title is "" until a page has been parsed.
 */
public class ListenerStats {
    /**
     * One instance is returned for every failure, so callers can test for "no figures" with ==.
     */
    private static final ListenerStats EMPTY = new ListenerStats();

    public int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private String streamTitle = "";

    /**
     * One shared instance that stands for "no figures"; callers compare against it by identity.
     */
    public static ListenerStats empty() {
        return EMPTY;
    }

    /**
     * Only the embedded title of a file, without any listener figures.
     */
    static ListenerStats withTitle(String title) {
        ListenerStats stats = new ListenerStats();
        stats.streamTitle = title;
        return stats;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Parses a /7.html page: the text inside &lt;body&gt; (the whole text when there is no body
     * tag) holds "current,status,peak,max,unique,bitrate,song title". The song title is
     * everything after the sixth comma, so it may contain commas itself, and it may be missing.
     * Each of the six figures must be a whole number, else the page is rejected: a page with
     * fewer than six figures or with a non-number among them gives empty().
     */
    public static ListenerStats parse7Html(String html) {
        if (html == null) {
            return EMPTY;
        }
        String lower = html.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("<body");
        if (start >= 0) {
            // indexOf gives -1 when "<body" has no closing '>'. start then becomes 0, and the text
            // is dropped below.
            start = lower.indexOf('>', start) + 1;
            int end = lower.indexOf("</body", start);
            // A body with no closing tag runs to the end of the text.
            html = start > 0 ? html.substring(start, end >= 0 ? end : html.length()) : "";
        }
        // The limit of 7 keeps commas inside the title. Example: "12,1,40,100,9,128,Artist, Song"
        // gives the title "Artist, Song".
        String[] fields = html.trim().split(",", 7);
        if (fields.length < 6) {
            return EMPTY;
        }
        ListenerStats stats = new ListenerStats();
        try {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.status = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            return EMPTY;
        }
        if (fields.length == 7) {
            // fromHtml turns entities in the title, such as &amp;, into characters.
            stats.streamTitle = android.text.Html.fromHtml(fields[6].trim()).toString().trim();
        }
        return stats;
    }
}
