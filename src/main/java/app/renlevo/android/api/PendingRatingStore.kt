package app.renlevo.android.api

/**
 * Storage seam for pending track ratings.
 */
interface PendingRatingStore {

    /** Outstanding entries. */
    var ratings: List<PendingRating>
}
