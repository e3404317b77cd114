package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumSortOrder

/**
 * Each option delegates to the AlbumSortOrder that sorts the same way; label is the shown text.
 */
enum class AlbumSort(val label: String) {
    YEAR("Year"),
    ALPHABETICAL("Alphabetical");

    fun sortAlbums(albums: List<Album>): List<Album> = when (this) {
        YEAR -> AlbumSortOrder.YEAR_NEWEST.sortAlbums(albums)
        ALPHABETICAL -> AlbumSortOrder.NAME.sortAlbums(albums)
    }
}
