package app.renlevo.android.api

/**
 * Storage seam for pending track ratings.
 */
interface PendingRatingStore {

    /** Outstanding entries. */
    var ratings: List<PendingRating>

    fun load(): List<PendingRating> = ratings

    fun save(list: List<PendingRating>) {
        ratings = list
    }
}
