package app.renlevo.android.model

/**
 * Drops the seed and repeated ids, keeps at most three tracks per artist,
 * and returns nothing when fewer than five tracks remain.
 */
internal object SimilarTrackFinder {
    fun similarTracks(results: List<Track>, seedTrackId: String?): List<Track> {
        val perArtist = hashMapOf<String, Int>()
        // The seed and duplicates are dropped before the per-artist cap, so they never use up an
        // artist's three slots.
        val filtered = results.asSequence()
            .filter { it.id != seedTrackId }
            .distinctBy { it.id }
            .filter { track ->
                val key = track.artistId?.takeIf { it.isNotBlank() }
                    ?: track.artist?.takeIf { it.isNotBlank() }?.lowercase()
                    ?: "track:${track.id}"
                // Tracks with no artist id or name get a key of their own, so they are never
                // capped together.
                val count = perArtist[key] ?: 0
                if (count >= 3) return@filter false
                perArtist[key] = count + 1
                true
            }
            .toList()
        // Exactly five tracks are kept; four give an empty list.
        return filtered.takeIf { it.size >= 5 } ?: emptyList()
    }
}
