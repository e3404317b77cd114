package app.renlevo.android.api.sync

/** Outcome of downloading one file into the cache. */
enum class StoreResult {
    STORED,
    MISSING,
    /**
     * Three of these in a row stop the downloader; MISSING does not.
     */
    UNAVAILABLE,
}
