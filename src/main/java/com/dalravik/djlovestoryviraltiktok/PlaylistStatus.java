package com.dalravik.djlovestoryviraltiktok;

/**
 * The state of a playlist manager's last load, expand or save, stored by the managers and read
 * back by their status queries.
 */
public enum PlaylistStatus {
    /**
     * Loading and expanding each have a cancelled value; saving has none.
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
