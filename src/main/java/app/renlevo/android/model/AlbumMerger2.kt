/*
 * Combines several albums and their tracks into one album under an id the caller gives.
 * mergeOrderedAlbums orders the albums by a supplied id list and pools and sorts their tracks. It
 * then hands the album headers to mergeAlbums and stamps the result with the caller's id and the
 * real track count.
 */
package app.renlevo.android.model

object AlbumMerger2 {
    fun mergeOrderedAlbums(
        albumId: String,
        albumsWithTracks: List<Pair<Album, List<Track>>>,
        albumOrder: List<String>
    ): Pair<Album, List<Track>>? {
        if (albumsWithTracks.isEmpty()) return null
        // Maps each album id to its position in albumOrder; if an id repeats, associate keeps its
        // last index.
        val orderById = albumOrder.withIndex().associate { it.value to it.index }
        val sortedAlbums = albumsWithTracks.sortedWith(
            object : Comparator<Pair<Album, List<Track>>> {
                override fun compare(
                    left: Pair<Album, List<Track>>,
                    right: Pair<Album, List<Track>>
                ): Int {
                    // Albums missing from albumOrder sort after the listed ones, and sortedWith is
                    // stable, so order [b, a] with input a, c, b gives b, a, c.
                    val leftOrder = orderById[left.first.id] ?: Int.MAX_VALUE
                    val rightOrder = orderById[right.first.id] ?: Int.MAX_VALUE
                    return leftOrder.compareTo(rightOrder)
                }
            }
        )
        // A missing disc number counts as disc 1, and a missing track number sorts last on its
        // disc; title and id break any remaining ties.
        val tracks = sortedAlbums
            .flatMap { it.second }
            .sortedWith(compareBy({ it.discNumber ?: 1 }, { it.trackNumber ?: Int.MAX_VALUE }, { it.title }, { it.id }))
        // This copy overrides the id and songCount that mergeAlbums set, so the summed songCount
        // never survives.
        return mergeAlbums(sortedAlbums.map { it.first }).copy(
            id = albumId,
            songCount = tracks.size
        ) to tracks
    }

    private fun mergeAlbums(albums: List<Album>): Album {
        val first = albums.first()
        val ids = albums.map { it.id }.filter { it.isNotEmpty() }
        val mergedName = MergedNames.merge(ids)
        // Returns the first album unchanged when MergedNames gives null or any album had an empty
        // id.
        if (mergedName == null || ids.size != albums.size) return first
        return first.copy(
            id = mergedName,
            artistId = null,
            artist = "Various Artists",
            songCount = albums.mapNotNull { it.songCount }.takeIf { it.isNotEmpty() }?.sum(),
            duration = albums.mapNotNull { it.duration }.takeIf { it.isNotEmpty() }?.sum(),
            playCount = albums.mapNotNull { it.playCount }.takeIf { it.isNotEmpty() }?.sum(),
            created = albums.mapNotNull { it.created }.minOrNull(),
            starredAt = albums.mapNotNull { it.starredAt }.minOrNull(),
            userRating = albums.mapNotNull { it.userRating }.maxOrNull(),
            moods = emptyList(),
            recordLabels = albums.flatMap { it.recordLabels }.distinct(),
            releaseTypes = albums.flatMap { it.releaseTypes }.distinct(),
            genres = albums.flatMap { it.genres }.distinct(),
            coverArtId = first.coverArtId,
        )
    }
}
