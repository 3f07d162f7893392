/*
 * Each constant is one status value, stored and sent by its name, so renaming a constant changes
 * the stored and broadcast text.
 */
package com.mivorio.dev241278.app329489;

/**
 * Status of Radio53422_PlaylistManager, stored by name in its preferences and sent in its
 * broadcasts.
 */
public enum PlaylistErrorType {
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
