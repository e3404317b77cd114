/*
 * Holds aggregated library statistics, with each field defaulting to null, zero or false when
 * unknown, and derives a per-album average from two of them.
 */
package app.renlevo.android.api

import app.renlevo.android.model.DecadeCount
import app.renlevo.android.model.GenreBarRow
import app.renlevo.android.model.PlayCounts

/**
 * Aggregated library statistics.
 */
data class LibraryStatistics(
    val songs: Int? = null,
    val albums: Int? = null,

    val artists: Int? = null,

    val genres: Int? = null,

    val playlists: Int? = null,

    val libraries: Int? = null,

    // Counts of starred (favourite) items.
    val favoriteSongs: Int? = null,
    val favoriteAlbums: Int? = null,
    val favoriteArtists: Int? = null,

    val scanning: Boolean = false,

    val folders: Int? = null,

    val lastScan: String? = null,

    val scanType: String? = null,

    val lastScanSeconds: Double? = null,

    val totalDurationSeconds: Long? = null,

    val songsCounted: Int? = null,

    val pagesFetched: Int = 0,

    val genreBars: List<GenreBarRow>? = null,

    val albumsByDecade: List<DecadeCount>? = null,

    val albumsWithoutYear: Int = 0,

    val listened: PlayCounts? = null,

    val songPagesFetched: Int = 0,

    val listenedIsFloor: Boolean = false,
) {
    /**
     * Recomputed on each access; it is null unless both counts are present and albums is positive,
     * so a zero album count never reaches the division.
     */
    val averageSongsPerAlbum: Double?
        get() = if (songs != null && albums != null && albums > 0)
            /**
             * Converting songs to Double first avoids integer division: 25 songs over 10 albums
             * gives 2.5, not 2.
             */
            songs.toDouble() / albums else null
}
