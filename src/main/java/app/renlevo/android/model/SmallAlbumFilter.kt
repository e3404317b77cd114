/*
 * Keeps only albums whose song count is 1 or 2; an unknown count never qualifies.
 */
package app.renlevo.android.model

/** A small album has 1–2 songs. */
object SmallAlbumFilter {
    fun isSmallAlbum(album: Album): Boolean {
        val n = album.songCount ?: return false
        return n in 1..2
    }

    fun filterSmallAlbums(list: List<Album>): List<Album> = list.filter { isSmallAlbum(it) }
}
