/*
 * Lists the states of loading, expanding and saving a playlist, each with its own outcome states.
 */
package com.evvevan.andmesh.kamaleng.offline;

/**
 * The playlist manager's state, stored by name in its preferences and read back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
