package com.ralteza.schlagerantenne;

/**
 * One entry of an AudioCacheMap: whether the file is in the cache, its file name in the cache
 * folder, its download or playback state and the last progress value.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public String filename;
    public CacheState state = CacheState.NONE;
    public int progress;

    public CacheItem() {
    }

    /**
     * Copies all four fields, so the copy's state or progress can change without touching the
     * entry it came from.
     */
    CacheItem(CacheItem other) {
        cached = other.cached;
        filename = other.filename;
        state = other.state;
        progress = other.progress;
    }

    /** A fresh item that is not cached, has no file and is in state NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
