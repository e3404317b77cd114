package app.renlevo.android.model

/** Ordering and filtering of tracks by play count. */
object TrackRanking {

    /** The most-played [tracks] (play count > 0), highest count first, ties by title, capped at [n]. */
    fun topPlayed(tracks: List<Track>, n: Int): List<Track> =
        tracks
            .filter { (it.playCount ?: 0) > 0 }
            .sortedWith { a, b ->
                val byPlays = (b.playCount ?: 0).compareTo(a.playCount ?: 0)
                // Equal play counts fall back to natural title order, so the ranking never depends
                // on input order; counts 5, 5, 3 put both 5s first by title.
                if (byPlays != 0) byPlays else SortKeyComparator.naturalCompare(a.title, b.title)
            }
            .take(n.coerceAtLeast(0))

    /**
     * True when the top 10 played tracks of [allLoaded] number more than [limit].
     */
    fun exceedsCount(limit: Int, allLoaded: List<Track>): Boolean =
        topPlayed(allLoaded, 10).size > limit

    /**
     * An explicit [user] choice wins; without one the value falls back to [raised].
     */
    fun coalesce(raised: Boolean, user: Boolean?): Boolean = user ?: raised
}
