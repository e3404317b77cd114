package app.renlevo.android.model

/**
 * Pure planning for a mix stream: decide which queue entries after the current
 * track are taken out, and which tracks to append in their place.
 *
 * Keeping this pure (no player, no I/O) keeps it independent of the player host.
 */
object PlaylistPlanner {

    /**
     * True when no duration is known (`duration <= 0`), or when more than
     * 15 s of the current track remain.
     */
    fun isStale(
        position: Long,
        duration: Long,
    ): Boolean {
        if (duration <= 0L) return true
        // Example: duration 200_000 and position 190_000 leave 10_000 ms, so this returns false.
        // At position 180_000 exactly 20_000 ms remain, so it returns true.
        return duration - position > 15_000L
    }

    data class Plan(
        /** Ascending queue indexes to remove. */
        val removals: List<Int>,
        /** Tracks to append, in order. */
        val append: List<Track>,
    )

    /**
     * Build a [Plan] that rebuilds [queue] after the current position:
     *  - entries after the current one are kept in place while each id stays
     *    within [counter]'s count for it,
     *  - a surplus entry whose id is in [mixSongIds] is removed,
     *  - from the first removal on (or the end of the intact prefix), every
     *    other entry is moved behind the fetched tracks.
     * The appended list is [fetched] without the current track, followed by
     * those moved entries.
     *
     * Returns null when [fetched] is empty after removing the current id.
     */
    fun planUpdate(
        queue: List<Track>,
        currentIndex: Int,
        mixSongIds: Set<String>,
        counter: TrackCounter,
        fetched: List<Track>,
    ): Plan? {
        val currentMixId = queue.getOrNull(currentIndex)?.id
        val freshNoDup = fetched.filter { it.id != currentMixId }
        if (freshNoDup.isEmpty()) return null

        /**
         * A currentIndex of -1 (no current entry) makes the scan start at index 0.
         */
        val first = maxOf(currentIndex + 1, 0)
        val removals = sortedSetOf<Int>()
        val kept = HashMap<String, Int>()
        var prefixIntact = true
        var keepThrough = first
        for (i in first until queue.size) {
            val id = queue[i].id
            val k = kept[id] ?: 0
            // Each id is kept up to countOf(id) times. Any later occurrence of that id is surplus.
            if (k < counter.countOf(id)) {
                kept[id] = k + 1
                // keepThrough stops advancing at the first surplus, so it marks the end of the
                // leading run of kept entries.
                if (prefixIntact) keepThrough = i + 1
            } else {
                prefixIntact = false
                // A surplus entry whose id is not in mixSongIds is not removed. It still ends the
                // intact prefix.
                if (id in mixSongIds) removals.add(i)
            }
        }

        /**
         * Example: entries after the current one are [a, b, x, c], and x at index 2 is a surplus
         * mix song. Then start is 2, x is removed, and c is moved behind the fresh tracks.
         */
        val start = removals.firstOrNull() ?: minOf(keepThrough, queue.size)

        // Every entry from start on that isn't removed is moved behind the fresh tracks.
        val allRemovals = sortedSetOf<Int>()
        allRemovals.addAll(removals)
        val tail = ArrayList<Track>()
        for (i in start until queue.size) {
            if (i !in removals) {
                // A moved entry is removed here and re-added through tail. The sorted set keeps
                // the indexes ascending.
                allRemovals.add(i)
                tail.add(queue[i])
            }
        }

        return Plan(removals = allRemovals.toList(), append = freshNoDup + tail)
    }
}
