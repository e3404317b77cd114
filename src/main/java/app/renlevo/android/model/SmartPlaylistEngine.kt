/*
 * Evaluates smart playlist rules against a track, collects the values of a playlist's
 * playlist-field rules, and orders playlists by natural name order and tracks by a chosen sort.
 * Matching is stateless: the clock value and refs map are handed unchanged to every rule. Each
 * non-random track sort chains a descending comparator with a wrapper that breaks ties by natural
 * title order.
 */
package app.renlevo.android.model

/**
 * Evaluates smart playlist rules against tracks and sorts playlists and their tracks.
 */
object SmartPlaylistEngine {
    /** Sorts playlists by name. */
    fun sortPlaylists(list: List<SmartPlaylist>): List<SmartPlaylist> = list.sortedWith({ a, b -> compareByName(a, b) })

    /**
     * @param nowMillis the current time passed to each rule.
     * @param refs data passed to each rule.
     */
    fun matches(
        playlist: SmartPlaylist,
        track: Track,
        nowMillis: Long = System.currentTimeMillis(),
        refs: Map<String, Set<String>> = emptyMap()
    ): Boolean {
        // With no rules, every track matches, whatever the match mode is.
        if (playlist.rules.isEmpty()) return true
        return when (playlist.match) {
            // ALL stops at the first failing rule and ANY stops at the first passing one, so later
            // rules may not be evaluated.
            SmartPlaylist.Match.ALL -> playlist.rules.all { it.matches(track, nowMillis, refs) }
            SmartPlaylist.Match.ANY -> playlist.rules.any { it.matches(track, nowMillis, refs) }
        }
    }

    /**
     * The trimmed, non-empty values of this smart playlist's `playlist` rules.
     */
    fun playlistReferences(playlist: SmartPlaylist): Set<String> {
        // Values are trimmed before the emptiness check, so whitespace-only values are dropped,
        // and duplicate values collapse into one entry in the set.
        return playlist.rules
            .filter { it.field == SmartRule.Field.PLAYLIST }
            .map { it.value.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    fun sortTracks(list: List<Track>, sort: SmartPlaylist.Sort): List<Track> =
        when (sort) {
            SmartPlaylist.Sort.DATE_ADDED_DESC -> list.sortedWith(DateAddedThenTitle(DateAddedComparator()))
            SmartPlaylist.Sort.RATING_DESC -> list.sortedWith(RatingThenTitle(RatingComparator()))
            SmartPlaylist.Sort.PLAY_COUNT_DESC -> list.sortedWith(PlayCountThenTitle(PlayCountComparator()))
            SmartPlaylist.Sort.TITLE_ASC -> list.sortedWith { a, b -> compareByTitle(a, b) }
            SmartPlaylist.Sort.YEAR_DESC -> list.sortedWith(YearThenTitle(YearComparator()))
            // Unlike the other sorts, this gives a new order on each call.
            SmartPlaylist.Sort.RANDOM -> list.shuffled()
        }

    private class DateAddedComparator : Comparator<Track> {
        /**
         * The arguments are swapped so larger values come first; dates are compared as text, and a
         * missing date counts as an empty string, which places it after any non-empty one.
         */
        override fun compare(o: Track, o1: Track) = compareValues(o1.created ?: "", o.created ?: "")
    }
    private class RatingComparator : Comparator<Track> {
        /**
         * A missing rating counts as 0, so ratings 5, null and 3 sort as 5, 3, null.
         */
        override fun compare(o: Track, o1: Track) = compareValues(o1.userRating ?: 0, o.userRating ?: 0)
    }
    private class PlayCountComparator : Comparator<Track> {
        override fun compare(o: Track, o1: Track) = compareValues(o1.playCount ?: 0, o.playCount ?: 0)
    }
    private class YearComparator : Comparator<Track> {
        override fun compare(o: Track, o1: Track) = compareValues(o1.year ?: 0, o.year ?: 0)
    }
    /**
     * Falls back to natural title order only when the primary comparator reports a tie, such as
     * two tracks with the same date.
     */
    private class DateAddedThenTitle(private val primary: Comparator<Track>) : Comparator<Track> {
        override fun compare(o: Track, o1: Track): Int {
            val c = primary.compare(o, o1)
            return if (c != 0) c else compareByTitle(o, o1)
        }
    }
    private class RatingThenTitle(private val primary: Comparator<Track>) : Comparator<Track> {
        override fun compare(o: Track, o1: Track): Int {
            val c = primary.compare(o, o1)
            return if (c != 0) c else compareByTitle(o, o1)
        }
    }
    private class PlayCountThenTitle(private val primary: Comparator<Track>) : Comparator<Track> {
        override fun compare(o: Track, o1: Track): Int {
            val c = primary.compare(o, o1)
            return if (c != 0) c else compareByTitle(o, o1)
        }
    }
    private class YearThenTitle(private val primary: Comparator<Track>) : Comparator<Track> {
        override fun compare(o: Track, o1: Track): Int {
            val c = primary.compare(o, o1)
            return if (c != 0) c else compareByTitle(o, o1)
        }
    }

    private fun compareByName(a: SmartPlaylist, b: SmartPlaylist): Int =
        NaturalOrder.naturalCompare(a.name, b.name)

    private fun compareByTitle(a: Track, b: Track): Int =
        NaturalOrder.naturalCompare(a.title, b.title)

}
