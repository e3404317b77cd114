package app.renlevo.android.api

/**
 * Process-wide store handle.
 */
object StoreHolder {
    /**
     * Writes become visible to all threads. Null until a store is assigned.
     */
    @Volatile
    var store: FavoriteSyncQueue? = null
}
