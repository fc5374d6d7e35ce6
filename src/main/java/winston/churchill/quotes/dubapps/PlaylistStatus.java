/*
 * Lists the load, expand and save phases of a playlist, each with its outcome values; renaming a
 * constant breaks valueOf on names already stored.
 */
package winston.churchill.quotes.dubapps;

/**
 * The persisted state of one playlist manager. Each manager stores name() under "STATUS" in its
 * own preferences and reads it back with valueOf.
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
