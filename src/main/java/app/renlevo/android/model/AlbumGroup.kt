package app.renlevo.android.model

/**
 * The [items] of an album that a view keeps to (such as the ones on this device, or the ones of one [genre]),
 * and whether that keeping is on ([isActive]). With a [genre], [matchingCount] of the album's [totalCount]
 * songs carry it.
 */
data class AlbumGroup<T>(
    val items: List<T>,
    val isActive: Boolean,
    val genre: String? = null,
    val matchingCount: Int = items.size,
    val totalCount: Int = items.size,
) {
    /** Whether the view keeps to [genre] now. */
    val isFiltering: Boolean get() = isActive

    /** Keeping to [genre] changes what shows: some of the songs carry it, not none and not all. */
    val canFilter: Boolean get() = genre != null && matchingCount in 1 until totalCount

    /** The group is seen through one genre. */
    val isSingleGenre: Boolean get() = genre != null

    companion object {
        /** The songs of [tracks] that carry [genre] (TrackListLambda: an album's songs seen through a genre). */
        fun filterTracks(tracks: List<Track>, genre: String): List<Track> =
            tracks.filter { t -> (t.genres + listOfNotNull(t.genre)).any { it.equals(genre, ignoreCase = true) } }
    }
}
