package app.renlevo.android.model

// Drops the track with the given id; falls back to the full list if nothing would remain.
object TrackFilter {
    fun withoutTrackId(songs: List<Track>, trackId: String?): List<Track> {
        if (trackId == null) return songs
        val filtered = songs.filter { it.id != trackId }
        // Every track with that id is dropped, and an empty result returns songs unchanged.
        return filtered.ifEmpty { songs }
    }

    /** [tracks] less those whose id is in [excludedIds] (TrackPageLoader). */
    fun filterExcluded(tracks: List<Track>, excludedIds: Set<String>?): List<Track> =
        if (excludedIds.isNullOrEmpty()) tracks else tracks.filter { it.id !in excludedIds }

    /**
     * While [pool] holds no more than [minPool] tracks, tops it up to [targetSize] with [genre]'s songs, page by page
     * from offset 0 ([genreLoader]), each unseen and unsnoozed one once; a failed or empty page, or one that adds nothing, ends it (QueueFiller).
     */
    suspend fun fillFromPages(
        pool: MutableList<Track>,
        seen: MutableSet<String>,
        targetSize: Int,
        minPool: Int,
        genre: String?,
        genreLoader: (suspend (genre: String, offset: Int) -> List<Track>)?,
    ) {
        if (genreLoader == null || genre.isNullOrBlank() || pool.size > minPool) return
        var offset = 0
        while (pool.size < targetSize) {
            val page = try { genreLoader(genre, offset) } catch (e: java.util.concurrent.CancellationException) { throw e } catch (_: Throwable) { emptyList() }
            if (page.isEmpty()) return
            offset += page.size
            val before = pool.size
            for (t in SessionHolder.empty.filterSnoozed(page)) {
                if (pool.size >= targetSize) return
                if (seen.add(t.id)) pool.add(t)
            }
            // A page that adds nothing ends it, so a source that repeats its page is not asked again and again.
            if (pool.size == before) return
        }
    }

    /** [TrackFilter2.collectTracks] with a source that takes a key, blank for none (TrackPageLoader's filtered fetch). */
    suspend fun collectTracks(
        primary: List<Track>,
        crossPageFetch: Int,
        targetCount: Int,
        seedAlbumId: String?,
        fetch: (suspend (String, Int) -> List<Track>)?,
    ): List<Track> = TrackFilter2.collectTracks(primary, crossPageFetch, targetCount, seedAlbumId, fetch?.let { f -> { id, count -> f(id.orEmpty(), count) } })
}
