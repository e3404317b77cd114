/*
 * Pairs each desktop artist sort choice with a display label and hands the list to the
 * ArtistSortOrder2 entry of the same name for sorting.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Artist
import app.renlevo.android.model.ArtistSortOrder2

enum class ArtistSort(val label: String) {
    ALPHABETICAL("Alphabetical"),
    MOST_ALBUMS("Most Albums");

    fun sortArtists(artists: List<Artist>): List<Artist> = when (this) {
        ALPHABETICAL -> ArtistSortOrder2.ALPHABETICAL.sortArtists(artists)
        MOST_ALBUMS -> ArtistSortOrder2.MOST_ALBUMS.sortArtists(artists)
    }
}
