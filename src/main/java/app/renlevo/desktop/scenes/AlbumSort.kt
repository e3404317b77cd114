/*
 * Maps each desktop album sort choice, with its display label, onto the AlbumSortOrder entry of
 * the same name, which produces the sorted list.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumSortOrder

enum class AlbumSort(val label: String) {
    YEAR("Year"),
    ALPHABETICAL("Alphabetical");

    fun sortAlbums(albums: List<Album>): List<Album> = when (this) {
        YEAR -> AlbumSortOrder.YEAR.sortAlbums(albums)
        ALPHABETICAL -> AlbumSortOrder.ALPHABETICAL.sortAlbums(albums)
    }
}
