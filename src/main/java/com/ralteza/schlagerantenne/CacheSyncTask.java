package com.ralteza.schlagerantenne;

/**
 * Marks a holder of the download cache (AudioCacheService). Its StatusListener hears every
 * state change of a cache entry.
 */
public interface CacheSyncTask {
    interface StatusListener {
        /**
         * Called for every state change of an entry, with its key.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
