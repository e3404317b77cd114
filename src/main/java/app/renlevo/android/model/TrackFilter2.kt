package app.renlevo.android.model

import java.util.concurrent.CancellationException

object TrackFilter2 {

    /**
     * Multi-select filter: keeps every track that resolves to a service or a
     * music source, plus every track whose album is in [albumIds]. All other
     * tracks are dropped.
     *
     * `albumIds == null` is the fast path: returns [tracks] unchanged.
     */
    fun excludeAlbums2(tracks: List<Track>, albumIds: Set<String>?): List<Track> {
        if (albumIds == null) return tracks
        return tracks.filter { track ->
            val serverAlbum = track.albumId
            when {
                serviceOf(track) != null -> true
                MusicSource.fromId(serverAlbum) != null -> true
                // A null albumId is kept only by the two checks above.
                serverAlbum != null && serverAlbum in albumIds -> true
                else -> false
            }
        }
    }

    /**
     * Returns [primary] unchanged when [fetchRandom] is missing or [primary]
     * already holds more than [targetCount] tracks. Otherwise copies [primary]
     * and tops it up, in order:
     *   1. [fetchRandom] with the seed album
     *   2. [fetchRandom] without a seed album — last resort
     *
     * [primary] itself is not deduplicated; fetched tracks are skipped when
     * their id is already collected.
     *
     * Each fetch is best-effort: any failure other than cancellation counts
     * as an empty result.
     */
    suspend fun collectTracks(
        primary: List<Track>,
        crossPageFetch: Int,
        targetCount: Int,
        seedAlbumId: String?,
        fetchRandom: (suspend (albumId: String?, count: Int) -> List<Track>)?
    ): List<Track> {
        // The check is strict: with targetCount 10 and 10 primary tracks, a top-up still runs.
        if (fetchRandom == null || primary.size > targetCount) return primary
        val out = primary.toMutableList()
        // Seeding with primary ids makes fetched copies of primary tracks skipped, while
        // duplicates inside primary stay.
        val seen = HashSet<String>().also { s -> out.forEach { s.add(it.id) } }
        fillFromPages(out, seen, crossPageFetch, targetCount, seedAlbumId, fetchRandom)
        return out
    }

    suspend fun fillFromPages(
        out: MutableList<Track>,
        seen: MutableSet<String>,
        crossPageFetch: Int,
        targetCount: Int,
        seedAlbumId: String?,
        fetchRandom: (suspend (albumId: String?, count: Int) -> List<Track>)?
    ) {
        if (fetchRandom == null || out.size > targetCount) return
        // An empty seed id is treated like null, so the seeded fetch is skipped.
        if (!seedAlbumId.isNullOrEmpty()) {
            val sameAlbum = runOrEmpty { fetchRandom(seedAlbumId, crossPageFetch) }
            appendVisible(sameAlbum, out, seen, crossPageFetch)
        }
        if (out.size > targetCount) return
        val noFilter = runOrEmpty { fetchRandom(null, crossPageFetch) }
        appendVisible(noFilter, out, seen, crossPageFetch)
    }

    /**
     * Rethrowing cancellation lets the coroutine stop. Any other throwable becomes an empty list,
     * so one failed fetch never aborts the fill.
     */
    private suspend fun runOrEmpty(block: suspend () -> List<Track>): List<Track> =
        try { block() } catch (e: CancellationException) { throw e } catch (e: Throwable) { emptyList() }

    /** Appends snooze-visible tracks with unseen ids until [out] holds [limit] tracks. */
    private fun appendVisible(fetched: List<Track>, out: MutableList<Track>, seen: MutableSet<String>, limit: Int) {
        for (t in SessionHolder.empty.filterSnoozed(fetched)) {
            // The cap is crossPageFetch counted over all of out, primary included. If out already
            // holds that many, nothing is added.
            if (out.size >= limit) return
            // add returns false for a known id, so repeats are dropped.
            if (seen.add(t.id)) out.add(t)
        }
    }
}
