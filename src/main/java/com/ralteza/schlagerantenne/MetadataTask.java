package com.ralteza.schlagerantenne;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's SHOUTcast server for its listener figures: GET /7.html on the stream's
 * scheme, host and port. Any failure (bad address, no answer, an error status, a page that is
 * not a 7.html body) gives ListenerStats.empty().
 */
public class MetadataTask extends TrackInfoTask<String> {
    static final int TIMEOUT_MILLIS = 5000;
    private static final int MAX_BYTES = 16 * 1024;
    // The servers answer /7.html only to browsers; other clients get the stream itself.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile";

    public MetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected ListenerStats doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            // Only the stream's scheme, host and port are kept; its path and query are dropped.
            // getPort() is -1 when no port is named, and URL then uses the scheme's default.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // The body of an error answer is never read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || isCancelled()) {
                return ListenerStats.empty();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                // The page is a single short line; a longer answer is not a 7.html page.
                while ((n = in.read(buffer)) != -1 && body.size() <= MAX_BYTES && !isCancelled()) {
                    body.write(buffer, 0, n);
                }
            }
            // The loop stops once the body passes MAX_BYTES, so a page of exactly MAX_BYTES is
            // still accepted.
            if (body.size() > MAX_BYTES || isCancelled()) {
                return ListenerStats.empty();
            }
            return ListenerStats.parse7Html(body.toString(charsetOf(connection.getContentType())));
        }
        catch (IOException | RuntimeException e) {
            // RuntimeException also covers a stream URL whose connection is not an
            // HttpURLConnection, which fails the cast.
            return ListenerStats.empty();
        }
        finally {
            if (connection != null) {
                // This runs on every path, including the early returns.
                connection.disconnect();
            }
        }
    }

    /**
     * The charset named in a Content-Type header; SHOUTcast's own default, ISO-8859-1, otherwise.
     */
    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                    // Quotes are dropped, so charset="utf-8" gives utf-8.
                    String name = part.substring(8).replace("\"", "").trim();
                    if (java.nio.charset.Charset.isSupported(name)) {
                        return name;
                    }
                }
            }
        }
        return "ISO-8859-1";
    }
}
