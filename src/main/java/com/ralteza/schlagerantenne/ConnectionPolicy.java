package com.ralteza.schlagerantenne;

/**
 * Whether the app may use the network for the cache. Nothing in the app restricts it (there is no
 * settings screen), so both flags start true.
 */
public final class ConnectionPolicy {
    /**
     * Volatile so that a change on one thread is seen by the download workers and the main thread.
     */
    static volatile boolean allowed = true;
    static volatile boolean downloadAllowed = true;

    private ConnectionPolicy() {
    }

    /** Gates downloading and deleting through AudioCacheService. */
    public static boolean isAllowed() {
        return allowed;
    }

    /** Gates restarting queued downloads when the radio screen reconciles its list. */
    public static boolean isDownloadAllowed() {
        return downloadAllowed;
    }
}
