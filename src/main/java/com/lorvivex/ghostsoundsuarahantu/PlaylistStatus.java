package com.lorvivex.ghostsoundsuarahantu;

/**
 * The state of a playlist manager's last job. The managers keep its name in shared preferences and
 * send it in their broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant breaks values already saved.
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
