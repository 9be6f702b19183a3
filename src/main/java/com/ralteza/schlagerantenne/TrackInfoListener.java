package com.ralteza.schlagerantenne;

/**
 * Receives the result of a TrackInfoTask, on the main thread.
 */
public interface TrackInfoListener {
    /**
     * TrackInfoTask never passes null here; it passes ListenerStats.empty() instead.
     */
    void onTrackInfo(ListenerStats stats);
}
