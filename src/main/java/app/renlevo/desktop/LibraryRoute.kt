/*
 * Enumerates the desktop library's navigation destinations as one sealed type, so a when over a
 * route can be exhaustive. Destinations with arguments are data classes compared by value; those
 * without are data objects with a single instance each.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.Genre
import app.renlevo.android.model.Playlist
import app.renlevo.desktop.scenes.CollectionType

/**
 * Destinations of the desktop library navigation.
 */
sealed interface LibraryRoute {
    /**
     * genre defaults to null, so the same album reached with and without a genre gives two unequal
     * routes.
     */
    data class AlbumD(val album: Album, val genre: String? = null) : LibraryRoute

    data class AlbumTagD(val name: String, val value: String) : LibraryRoute

    data class AlbumTagValuesD(val name: String) : LibraryRoute

    data class ArtistAllSongsD(val artist: Artist) : LibraryRoute

    data class ArtistAppearsOnSongsD(val artist: Artist) : LibraryRoute

    data class ArtistD(val artist: Artist, val genre: String? = null) : LibraryRoute

    data object CacheD : LibraryRoute

    data object CorrectionsD : LibraryRoute

    /**
     * The shuffle seed is part of the route, so the same row with another seed is not equal to it.
     */
    data class CustomPlaylistRowD(val rowId: String, val shuffleSeed: Long) : LibraryRoute

    data object DownloadQueueD : LibraryRoute

    data class DownloadedCollectionD(
        val kind: CollectionType,
        val key: String,
    ) : LibraryRoute

    data object ExclusionsD : LibraryRoute

    data class GenreD(val genre: Genre) : LibraryRoute

    data object ImportHistoryD : LibraryRoute

    data object LibraryStatsD : LibraryRoute

    data object LibrarySyncD : LibraryRoute

    data object OfflineLibraryD : LibraryRoute

    data class PlaylistD(val playlist: Playlist) : LibraryRoute

    /**
     * Two folder routes are equal only when their path lists hold the same strings in the same
     * order.
     */
    data class PlaylistFolderD(val path: List<String>) : LibraryRoute

    data class RecordLabelD(val label: String) : LibraryRoute

    data object ScrobblesD : LibraryRoute

    data object ServerAddressesD : LibraryRoute

    data class ServerHealthD(val category: String) : LibraryRoute

    data object ServerInfoD : LibraryRoute

    data object ShuffleExclusionsD : LibraryRoute

    data object SkippedInAlbumsD : LibraryRoute

    data class SmartPlaylistD(val id: String) : LibraryRoute

    data class YearRangeD(val from: Int, val to: Int) : LibraryRoute
}
