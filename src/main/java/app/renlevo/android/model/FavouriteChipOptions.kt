package app.renlevo.android.model

import java.util.Locale

/**
 * The chips the Favorites songs tab offers for a list of favorite tracks: their genres, decades
 * (newest first) and moods, and whether any was added in the last 30 days (the "Added this
 * month" chip, the same window as [SmartPlaylistBuilder]'s rule).
 */
data class FavouriteChipOptions(
    val genres: List<String>,
    val decades: List<Int>,
    val moods: List<String>,
    val hasRecentlyAdded: Boolean,
) {
    companion object {
        fun from(tracks: List<Track>, nowMillis: Long = System.currentTimeMillis()): FavouriteChipOptions {
            fun distinctNames(names: List<String>) =
                names.map { it.trim() }.filter { it.isNotEmpty() }.distinctBy { it.lowercase(Locale.ROOT) }.sortedBy { it.lowercase(Locale.ROOT) }
            val monthAgo = nowMillis - 30L * 24 * 60 * 60 * 1000
            return FavouriteChipOptions(
                genres = distinctNames(tracks.flatMap { it.genresList }),
                decades = tracks.mapNotNull { it.year?.takeIf { year -> year > 0 }?.let { year -> year / 10 * 10 } }.distinct().sortedDescending(),
                moods = distinctNames(tracks.flatMap { it.moods }),
                hasRecentlyAdded = tracks.any { track -> TimestampParser.parseTimestamp(track.created)?.let { it >= monthAgo } == true },
            )
        }
    }
}
