package app.renlevo.android.model

import java.util.concurrent.CancellationException

object AlbumNavigator {

    /**
     * Returns the album id of the track at [currentIndex] when the queue should be extended with
     * the album that follows it, or null when:
     *   - radio playback is active or [currentIndex] is out of range
     *   - the current track has no album id
     *   - a track after [currentIndex] fails [isPlayed]
     *   - the album's run doesn't start the queue and its id isn't in [recentlyQueuedUnplayed]
     *   - the run up to [currentIndex] isn't in ascending disc/track-number order
     */
    fun getAlbumIdToContinue(
        currentQueue: List<Track>,
        currentIndex: Int,
        isRadioPlayback: Boolean,
        recentlyQueuedUnplayed: Set<String>,
        isPlayed: (Track) -> Boolean,
    ): String? {
        if (isRadioPlayback || currentIndex !in currentQueue.indices) return null

        // An empty album id is treated like a missing one. On the last track nothing follows, so
        // the played check below passes trivially.
        val albumId = currentQueue[currentIndex].albumId?.takeIf { it.isNotEmpty() } ?: return null

        // Only fire once every track after the current one passes the predicate.
        if (!currentQueue.drop(currentIndex + 1).all { isPlayed(it) }) return null

        // Walk back to the start of this album's run in the queue.
        var runStart = currentIndex
        // A run that begins at index 0 continues without further checks; one starting mid-queue
        // needs its album id in recentlyQueuedUnplayed.
        while (runStart > 0 && currentQueue[runStart - 1].albumId == albumId) runStart--
        if (runStart != 0 && albumId !in recentlyQueuedUnplayed) return null

        // The run must be in strictly ascending disc/track-number order.
        val inOrder = currentQueue.subList(runStart, currentIndex + 1).zipWithNext().all { (a, b) ->
            val da = a.discNumber ?: 1
            // A missing disc counts as 1 and a missing track as 0, so disc 1 track 9 then disc 2
            // track 1 passes, but two unnumbered tracks on one disc fail.
            val db = b.discNumber ?: 1
            if (da != db) {
                da < db
            } else {
                (a.trackNumber ?: 0) < (b.trackNumber ?: 0)
            }
        }
        return if (inOrder) albumId else null
    }

    /**
     * Returns the next album's id after [currentId] in [albums], ordered oldest year first.
     * Null when there's no following album (end of list) or [currentId] isn't present at all.
     */
    fun getNextAlbumId(currentId: String, albums: List<Album>): String? {
        val sorted = AlbumSortOrder.YEAR_OLDEST.sortAlbums(albums)
        val idx = sorted.indexOfFirst { it.id == currentId }
        // An unknown id gives idx -1 and the last album has no successor; both yield null.
        return if (idx >= 0 && idx + 1 < sorted.size) sorted[idx + 1].id else null
    }

    /**
     * Fetches the album that follows [currentAlbumId] in its artist's discography and returns its
     * id with its tracks, or null when any lookup fails or yields nothing.
     */
    suspend fun fetchNextAlbum(
        currentAlbumId: String,
        fetchAlbum: suspend (String) -> AlbumWithTracks?,
        fetchArtist: suspend (String) -> ArtistWithAlbums?,
    ): Pair<String, List<Track>>? {
        val currentAlbum = safeCall { fetchAlbum(currentAlbumId) } ?: return null
        val artistId = currentAlbum.album.artistId?.takeIf { it.isNotEmpty() } ?: return null

        val albums = safeCall { fetchArtist(artistId) }?.albums ?: return null
        val nextAlbumId = getNextAlbumId(currentAlbumId, albums) ?: return null

        val nextAlbumData = safeCall { fetchAlbum(nextAlbumId) } ?: return null
        if (nextAlbumData.tracks.isEmpty()) return null

        return nextAlbumId to nextAlbumData.tracks
    }

    /** Runs [block], returning null on failure; cancellation is rethrown. */
    private suspend fun <T> safeCall(block: suspend () -> T): T? =
        try {
            block()
        } catch (e: CancellationException) {
            // Rethrown so cancelling the coroutine ends the fetch rather than becoming a null
            // result.
            throw e
        } catch (e: Exception) {
            null
        }
}
