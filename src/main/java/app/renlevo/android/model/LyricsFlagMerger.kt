package app.renlevo.android.model

/**
 * Merges lyrics-flag lists and picks track ids to enqueue. Pure, so it is
 * testable without coroutines or I/O.
 */
internal object LyricsFlagMerger {
    /**
     * Merges [fresh] with [previous] and the [optimistic] map
     * (`true` = flagged, `false` = unflagged). Walks [fresh] in order,
     * keeping the first occurrence of each track id and skipping ids marked
     * `false` in [optimistic]; a track also found in [previous] keeps its
     * earlier `flaggedAt`. Then appends [previous] entries marked `true` in
     * [optimistic] whose ids were not kept yet.
     */
    fun mergeFlags(
        fresh: List<LyricsFlag>,
        previous: List<LyricsFlag>,
        optimistic: Map<String, Boolean>,
    ): List<LyricsFlag> {
        val previousById = HashMap<String, LyricsFlag>()
        // putIfAbsent keeps the first previous entry per id, and its flaggedAt wins.
        for (t in previous) previousById.putIfAbsent(t.trackId, t)
        val emitted = HashSet<String>()
        val result = ArrayList<LyricsFlag>()
        for (entry in fresh) {
            val id = entry.trackId
            if (id in emitted) continue
            // An optimistic unflag hides the track even while fresh still lists it.
            if (optimistic[id] == false) continue
            emitted.add(id)
            val priorEntry = previousById[id]
            // A track already known keeps its earlier `flaggedAt`.
            result.add(
                entry.copy(
                    flaggedAt = if (priorEntry != null) priorEntry.flaggedAt else entry.flaggedAt,
                ),
            )
        }
        for (entry in previous) {
            val id = entry.trackId
            // Example: fresh [A, B], previous [B, C], optimistic {B: false, C: true} gives [A, C].
            // Previous entries not optimistically flagged are dropped.
            if (optimistic[id] != true) continue
            if (id in emitted) continue
            emitted.add(id)
            result.add(entry)
        }
        return result
    }

    /**
     * Returns the track ids of [flags] in order, skipping ids contained in
     * [queued] or [resolved] and ids already returned, so a track flagged
     * twice is returned once.
     */
    fun filterNewTrackIds(
        flags: List<LyricsFlag>,
        queued: Set<String>,
        resolved: Set<String>,
    ): List<String> {
        val emitted = HashSet<String>()
        return flags.mapNotNull { flag ->
            val id = flag.trackId
            // Example: flags [A, B, A, C], queued {B}, resolved {} gives [A, C].
            if (id !in queued && id !in resolved && id !in emitted) {
                emitted.add(id)
                id
            } else {
                null
            }
        }
    }
}
