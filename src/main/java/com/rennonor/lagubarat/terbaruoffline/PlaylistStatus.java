/*
 * Three jobs (loading, expanding and saving), each with a running state and its outcomes; UNKNOWN
 * otherwise.
 */
package com.rennonor.lagubarat.terbaruoffline;

/** The state of a playlist manager's last job, kept in its preferences by name. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
