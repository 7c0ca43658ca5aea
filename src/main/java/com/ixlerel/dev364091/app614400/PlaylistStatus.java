package com.ixlerel.dev364091.app614400;

/**
 * The state of a playlist manager's last load, expand or save, kept in its shared preferences by
 * name.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant loses saved states, while reordering the constants
     * does not.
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
