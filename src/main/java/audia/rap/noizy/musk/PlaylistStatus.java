/*
 * Names each stage of a playlist's load, expand and save requests with its outcomes, plus UNKNOWN
 * outside any stage.
 */
package audia.rap.noizy.musk;

/**
 * Status of a playlist manager's last request. The managers store name() in their preferences and
 * read it back with valueOf, so the constant names must not change.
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
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
