package app.renlevo.android.model

/**
 * Local star-rating overrides keyed by string.
 */
@JvmInline
value class RatingOverrides(val values: Map<String, Int> = emptyMap()) {
    /**
     * Look up a rating for `key`, falling back to `baseRating ?: 0`.
     */
    fun ratingOrDefault(key: String, baseRating: Int?): Int =
        values[key] ?: baseRating ?: 0

    /**
     * Returns a new [RatingOverrides] with `key` set to `newRating`.
     */
    fun withRating(newRating: Int, key: String): RatingOverrides =
        RatingOverrides(values + (key to newRating))

    /** Returns a new [RatingOverrides] with `key` removed (clears the override). */
    fun withoutRating(key: String): RatingOverrides =
        RatingOverrides(values - key)

    /** Direct lookup without fallback—nullable return when caller wants to decide. */
    fun ratingFor(key: String): Int? = values[key]

    /** Sets the rating for `key`, or removes it when `rating` is null. */
    fun putOrRemoving(key: String, rating: Int?): RatingOverrides =
        if (rating == null) withoutRating(key) else withRating(rating, key)
}
