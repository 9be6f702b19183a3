/*
 * An IntentService: onStartCommand records CANCEL requests in the shared cancels map on the main
 * thread, while onHandleIntent, on the single worker thread, checks the request, opens an HTTP
 * connection, streams the body into a sibling ".part" file and renames it onto the target only
 * after a complete, uncancelled read. Cancellation is checked before connecting, after each read,
 * after the loop and on failure, by comparing the recorded cancel time with the request's
 * TIMESTAMP extra.
 */
package com.ralteza.schlagerantenne;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI to a local file per request, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. Every broadcast echoes the request's extras
 * (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT ...).
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix shared by action names and extra keys; listeners and callers must use the same full
     * strings.
     */
    private static final String X = "com.ralteza.schlagerantenne.";
    static final String ACTION_CANCEL = X + "FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = X + "FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = X + "FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_PROGRESS = X + "FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_CANCELLED = X + "FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = X + "FileDownloader.broadcast.ERROR";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** URI -> time of its latest CANCEL; cancels every request of that URI made up to then. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is recorded here on the main thread, so it reaches a download that is running or
     * queued; the worker then skips the CANCEL intent itself.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(X + "extra.FROM_URI");
            if (fromUri != null) {
                // Without a TIMESTAMP extra the cancel gets the current time, so it covers every
                // request of that URI stamped no later; a newer cancel for the same URI replaces
                // the stored time.
                cancels.put(fromUri, intent.getLongExtra(X + "extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String fromUri = request.getStringExtra(X + "extra.FROM_URI");
        String toPath = request.getStringExtra(X + "extra.TO_PATH");
        // A request without TIMESTAMP gets 0, so any recorded cancel of its URI, whose time is at
        // least 0, stops it.
        long timestamp = request.getLongExtra(X + "extra.TIMESTAMP", 0);
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            send(BROADCAST_ERROR, request, "FROM_URI and TO_PATH are required");
            return;
        }
        File target = new File(toPath);
        // An existing target counts as done unless OVERWRITE is set, and no connection is opened.
        if (target.exists() && !request.getBooleanExtra(X + "extra.OVERWRITE", false)) {
            send(BROADCAST_DOWNLOADED, request, null);
            return;
        }
        if (isCancelled(fromUri, timestamp)) {
            send(BROADCAST_CANCELLED, request, null);
            return;
        }
        // Data goes to a side file, so an interrupted download never occupies the target path.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(X + "extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; a non-2xx code ends with ERROR carrying code and
            // message, for example "HTTP 404 Not Found".
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                send(BROADCAST_ERROR, request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            if (isUnacceptable(type, request.getStringArrayListExtra(X + "extra.UNACCEPTABLE_MIME_TYPES"))) {
                send(BROADCAST_ERROR, request, "Refused content type " + type);
                return;
            }
            // An unknown length (-1) becomes 0, so TOTAL_BYTES of 0 means the size is not known.
            long total = Math.max(connection.getContentLengthLong(), 0);
            File folder = target.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            send(BROADCAST_DOWNLOADING, request, null);

            boolean cancelled = false;
            long done = 0;
            // Starting at 0 makes the first chunk report progress at once, since now - 0 exceeds
            // the interval.
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int n;
                // The cancel check runs after each read, so a cancel takes effect within one chunk
                // of up to 16384 bytes, and that chunk is not written.
                while ((n = in.read(buffer)) > 0) {
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = now;
                        sendProgress(request, done, total);
                    }
                }
            }
            // A cancel that arrives after the last read is still honoured here, and the part file
            // is removed.
            if (cancelled || isCancelled(fromUri, timestamp)) {
                part.delete();
                send(BROADCAST_CANCELLED, request, null);
                return;
            }
            // A closing PROGRESS with the full byte count, which the throttle may have skipped.
            sendProgress(request, done, total);
            // The old target is deleted first because renameTo may not replace an existing file;
            // this is the OVERWRITE case.
            if (target.exists()) {
                target.delete();
            }
            // A failed rename becomes an IOException, so the catch below removes the part file and
            // reports the failure.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + toPath);
            }
            send(BROADCAST_DOWNLOADED, request, null);
        } catch (IOException | RuntimeException e) {
            part.delete();
            // A failure that follows a cancel, such as a broken stream, is reported as CANCELLED
            // rather than ERROR.
            send(isCancelled(fromUri, timestamp) ? BROADCAST_CANCELLED : BROADCAST_ERROR, request, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every exit, including the early returns inside the try.
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancels.get(fromUri);
        // A cancel applies to requests stamped at or before it; a later request for the same URI
        // proceeds.
        return cancelTime != null && cancelTime >= timestamp;
    }

    /** Matches the type without its parameters against exact types and "type/*" patterns. */
    static boolean isUnacceptable(String contentType, List<String> refused) {
        // With no content type or no refused list, nothing is refused.
        if (contentType == null || refused == null) {
            return false;
        }
        // Example: "Text/HTML; charset=utf-8" becomes "text/html".
        String type = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String pattern : refused) {
            String p = pattern.toLowerCase(Locale.US);
            if (p.equals(type) || (p.endsWith("/*") && type.startsWith(p.substring(0, p.length() - 1)))) {
                return true;
            }
        }
        return false;
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent intent = new Intent(BROADCAST_PROGRESS).putExtras(request);
        intent.putExtra(X + "extra.PROGRESS_BYTES", done);
        intent.putExtra(X + "extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void send(String action, Intent request, String errorMessage) {
        Intent intent = new Intent(action).putExtras(request);
        // The message is attached only to ERROR broadcasts, so text passed along with CANCELLED is
        // dropped.
        if (errorMessage != null && BROADCAST_ERROR.equals(action)) {
            intent.putExtra(X + "extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
