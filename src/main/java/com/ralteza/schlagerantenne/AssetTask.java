package com.ralteza.schlagerantenne;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded title of an audio file shipped in the app's assets; the title becomes the
 * stream title. The descriptor is closed when done. A file that cannot be read or has no title
 * gives ListenerStats.empty().
 */
public class AssetTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected ListenerStats doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is read, so callers must pass at least one.
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can cover part of a larger file. The offset and length pick out
            // just this asset.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return StreamMetadataTask.titleOf(retriever);
        }
        catch (RuntimeException e) {
            return ListenerStats.empty();
        }
        finally {
            // The retriever is released before the descriptor it reads from is closed.
            StreamMetadataTask.release(retriever);
            try {
                fd.close();
            }
            catch (IOException e) {
                // Already closed.
            }
        }
    }
}
