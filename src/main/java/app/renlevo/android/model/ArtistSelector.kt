package app.renlevo.android.model

/** Pure artist-selection logic: which artists to pick and how to order them. */
object ArtistSelector {
    /**
     * 7 days = 604_800_000 ms.
     */
    private const val ROTATION_THRESHOLD_MS = 7L * 24 * 60 * 60 * 1000
    private const val MAX_ARTISTS = 20

    /**
     * Picks artists in order, skipping any shown less than 7 days before [now].
     * The loop stops as soon as [MAX_ARTISTS] artists are collected.
     */
    fun pickFreshArtists(
        artists: List<Artist>,
        lastShownAt: Map<String, Long>,
        now: Long,
    ): List<Artist> {
        val result = mutableListOf<Artist>()
        for (artist in artists) {
            val shownAt = lastShownAt[artist.id]
            // A never-shown artist always qualifies. One shown exactly 7 days ago qualifies again.
            if (shownAt != null && now - shownAt < ROTATION_THRESHOLD_MS) continue
            result += artist
            if (result.size == MAX_ARTISTS) break
        }
        return result
    }

    /** Sorts by album count, highest first; a missing count counts as 0. */
    fun sortByAlbumCount(charts: List<Artist>): List<Artist> =
        charts.sortedWith(AlbumCountComparator())

    private class AlbumCountComparator : Comparator<Artist> {
        override fun compare(a: Artist, b: Artist): Int {
            val aKey = a.albumCount ?: 0
            val bKey = b.albumCount ?: 0
            // sortedWith is stable, so equal counts keep their input order.
            return bKey.compareTo(aKey) // descending
        }
    }
}
