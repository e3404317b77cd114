package app.renlevo.android.api

/**
 * Storage seam for pending favorite (star) changes.
 */
interface PendingFavoriteStore {

    /** Outstanding entries. */
    var favorites: List<PendingFavorite>

    fun load(): List<PendingFavorite> = favorites

    fun save(list: List<PendingFavorite>) {
        favorites = list
    }
}
