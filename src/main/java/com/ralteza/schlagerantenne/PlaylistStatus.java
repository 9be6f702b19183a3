package com.ralteza.schlagerantenne;

/**
 * Status of the playlist manager's last request. The names are stored in shared preferences and
 * sent in the STATUS extra.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so a renamed constant leaves older stored values without a match.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
