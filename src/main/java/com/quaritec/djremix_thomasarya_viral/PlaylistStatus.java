/*
 * Names the stages of loading, expanding and saving a playlist, each with its running, finished,
 * cancelled or failed result.
 */
package com.quaritec.djremix_thomasarya_viral;

/**
 * Where the playlist manager's work stands. Stored by name, so a constant keeps its name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
