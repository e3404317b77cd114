package app.renlevo.android.api

/**
 * Storage seam for pending favorite (star) changes.
 */
interface PendingFavoriteStore {

    /** Outstanding entries. */
    var favorites: List<PendingFavorite>
}
