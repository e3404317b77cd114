package app.renlevo.android.model

/**
 * Pure rules for collecting the distinct artists of a set of credits and
 * for storing items in order with a bounded run of unavailable results.
 *
 * Ids are compared exactly, case-sensitive, after trimming.
 */
object CreditSync {

    /** One track's artist credit, as much as discovery reads off it. */
    data class Credit(
        /** Credited album artist ids. */
        val albumArtistIds: List<String>,
        /** The track's own artist id, if any. */
        val trackArtistId: String?,
    ) {
        /**
         * listOfNotNull gives an empty album artist list when the track has no album artist id.
         */
        companion object {
            /** The credit of a track: its album artist and its artist. */
            fun fromTrack(track: Track) =
                Credit(listOfNotNull(track.albumArtistId), track.artistId)
        }
    }

    /**
     * Yields, in the given order, the trimmed non-empty ids that are not
     * in seen0 and not yet yielded. Within an entry: album artists before
     * the track artist.
     */
    fun collectDistinctArtists(
        inFeedOrderWithCredits: List<Credit>,
        seen0: Set<String>,
    ): List<String> {
        // Copied so the caller's set is never changed. Ids yielded here are added to it, so later
        // repeats drop out.
        val seen = seen0.toMutableSet()
        val out = mutableListOf<String>()
        for (credit in inFeedOrderWithCredits) {
            for (id in (credit.albumArtistIds + listOfNotNull(credit.trackArtistId))) {
                val k = id.trim()
                // add is false for an id already present, so each id is yielded once, at its first
                // position. Credits [A, B] then [B, C] with seen0 {A} yield [B, C].
                if (k.isNotEmpty() && seen.add(k)) out += k
            }
        }
        return out
    }

    /**
     * The largest of the values, or null as soon as any of them is null
     * (or when there are none).
     */
    fun maxPresentValue(motionPerFrameInPixel: List<Int?>): Int? =
        if (motionPerFrameInPixel.any { it == null }) null
        else motionPerFrameInPixel.filterNotNull().maxOrNull()

    /** Outcome of one store attempt. */
    enum class StoreResult { STORED, MISSING, UNAVAILABLE }

    /**
     * Stores the ids in order. MISSING is skipped; STORED resets the run of
     * unavailable results and calls [onStored]; three UNAVAILABLE results in
     * a row stop early. Returns the number of stored ids.
     */
    suspend fun storeWithRetry(
        documentOrder: List<String>,
        store: suspend (String) -> StoreResult,
        /** Called for each stored id. */
        onStored: suspend (String) -> Unit,
    ): Int {
        var ready = 0
        var consecutive = 0
        for (id in documentOrder) {
            when (store(id)) {
                StoreResult.STORED -> {
                    consecutive = 0
                    onStored(id)
                    ready += 1
                }
                // MISSING neither stores nor resets the unavailable run, so UNAVAILABLE, MISSING,
                // UNAVAILABLE, UNAVAILABLE stops at the last one.
                StoreResult.MISSING -> {}
                StoreResult.UNAVAILABLE -> {
                    consecutive += 1
                    // The remaining ids are never attempted; the count covers only the stores made
                    // so far.
                    if (consecutive >= 3) return ready
                }
            }
        }
        return ready
    }
}
