/*
 * Orders albums for display by sorting them by artist name and cutting the result into runs of
 * neighbours that share a group key. Each run is then reordered by year while the runs keep their
 * positions.
 */
package app.renlevo.android.model

object AlbumGrouper {
    fun albumGroupKey(album: Album): String {
        val artistId = album.artistId
        // An artist id wins when it is present; otherwise the lowercased artist name is the key,
        // with a null name treated as empty.
        if (!artistId.isNullOrEmpty()) return artistId
        return (album.artist ?: "").lowercase()
    }

    /** Split an album list into runs of adjacent albums sharing the same group key. */
    fun groupAdjacentByArtist(albums: List<Album>): List<List<Album>> {
        val runs = mutableListOf<MutableList<Album>>()
        for (album in albums) {
            val last = runs.lastOrNull()?.lastOrNull()
            // Only direct neighbours merge, so albums with the same key separated by another key
            // form two runs.
            if (last != null && albumGroupKey(last) == albumGroupKey(album)) {
                runs.last().add(album)
            } else {
                runs.add(mutableListOf(album))
            }
        }
        return runs
    }

    /**
     * Stable sort by year. Albums without a year get Int.MAX_VALUE and sink to the end, and ties
     * keep their input order through the index. For example, years [2001, null, 1999] become
     * [1999, 2001, null].
     */
    fun sortByYear(albums: List<Album>): List<Album> =
        albums.withIndex()
            .sortedWith { a, b -> compareValues(a.value.year ?: Int.MAX_VALUE, b.value.year ?: Int.MAX_VALUE).let { if (it != 0) it else compareValues(a.index, b.index) } }
            .map { it.value }

    fun flattenGroupsSorted(albums: List<Album>): List<Album> =
        groupAdjacentByArtist(albums).flatMap { sortByYear(it) }

    fun sortByArtistAndGroup(albums: List<Album>): List<Album> {
        val byArtist = albums.sortedWith { a, b -> SortKeyComparator.naturalCompare(a.artist, b.artist) }
        return flattenGroupsSorted(byArtist)
    }
}
