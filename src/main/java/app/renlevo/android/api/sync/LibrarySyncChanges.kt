package app.renlevo.android.api.sync

/**
 * Counts of what one sync run changed.
 */
data class LibrarySyncChanges(
    val written: Int = 0,
    val removed: Int = 0,
    /** Requests made by this run. */
    val requests: Int = 0,
)
