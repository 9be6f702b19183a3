package com.ralteza.schlagerantenne;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the embedded title of a remote audio file; the title becomes the stream title. A file
 * that cannot be read or has no title gives ListenerStats.empty().
 */
public class StreamMetadataTask extends TrackInfoTask<String> {
    /**
     * The listener receives the title on the main thread once doInBackground returns, unless the
     * task is cancelled first.
     */
    public StreamMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected ListenerStats doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URI is read. An empty array throws ArrayIndexOutOfBoundsException,
            // which the catch below turns into ListenerStats.empty().
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return titleOf(retriever);
        }
        catch (RuntimeException e) {
            return ListenerStats.empty();
        }
        finally {
            // Runs on both the title and the error path, so the retriever is released exactly
            // once.
            release(retriever);
        }
    }

    static ListenerStats titleOf(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        // A title that is null or only whitespace counts as missing. Otherwise the trimmed title
        // is used.
        return title != null && title.trim().length() > 0 ? ListenerStats.withTitle(title.trim()) : ListenerStats.empty();
    }

    /**
     * Swallows any exception from release(); if it escaped from the finally block, it would
     * replace the result being returned.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (Exception e) {
            // Nothing is left to free.
        }
    }
}
