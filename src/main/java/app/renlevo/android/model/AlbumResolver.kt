/*
 * Decides where an alphabet jump lands: on the album at the index AlphabetIndex finds for the
 * query; if none is found and more albums remain, it asks for more; otherwise it lands on the last
 * album, or nowhere when the list is empty.
 */
package app.renlevo.android.model

object AlbumResolver {
    fun findAlbumTarget(
        query: String,
        albums: List<Album>,
        hasMoreAlbums: Boolean
    ): NavigationResult {
        val foundIndex = AlphabetIndex.findSectionIndex(query, albums, Album::sortKey)
        return when {
            foundIndex != null -> NavigationResult.Land(albums[foundIndex].id)
            hasMoreAlbums -> NavigationResult.NeedsMore
            else -> albums.lastOrNull()?.let { NavigationResult.Land(it.id) } ?: NavigationResult.Nowhere
        }
    }
}
