package app.renlevo.android.model.offline

/**
 * Offline replay order. Given a queue and a start index, keeps the tracks that are viable and finds
 * the nearest viable track after the requested one when that track is unavailable; it falls
 * forward, never back.
 */
object TrackTrimmer {
    /**
     * Keeps the tracks whose id the predicate accepts, in queue order.
     */
    fun <T> filterTracks(
        tracks: List<T>,
        idOf: (T) -> String,
        accept: (String) -> Boolean,
    ): List<T> = tracks.filter { accept(idOf(it)) }

    /** Result of [trimTracks]: the viable subsequence and where playback starts within it. */
    data class Trimmed<T>(val tracks: List<T>, val startIndex: Int)

    /**
     * @param tracks Full queue, in engine order.
     * @param startIndex Index where playback should begin; out of range means 0.
     * @param caseSensitive When true, return null instead of falling forward if the requested
     *   track isn't viable.
     * @param idOf Track id accessor.
     * @param accept Viability predicate.
     * @return null when nothing in the queue is viable, or when [caseSensitive] is set and the
     * requested track isn't viable; otherwise the viable subsequence and where to start in it. The
     * start index is the requested track's position among the viable tracks when it is viable,
     * else the position of the next viable track after it, or 0 when none follows.
     */
    fun <T> trimTracks(
        tracks: List<T>,
        startIndex: Int,
        caseSensitive: Boolean,
        idOf: (T) -> String,
        accept: (String) -> Boolean,
    ): Trimmed<T>? {
        /**
         * Evaluate the predicate once per track; flags[i] lines up with tracks[i] for both the
         * filter and the index math below.
         */
        val flags = tracks.map { accept(idOf(it)) }
        val trimmed = tracks.filterIndexed { i, _ -> flags[i] }
        if (trimmed.isEmpty()) return null

        /**
         * Negative or past-the-end start falls back to 0. The queue is non-empty here because
         * trimmed is non-empty.
         */
        val requested = if (startIndex in tracks.indices) startIndex else 0
        if (flags[requested]) {
            // The position among viable tracks is the count of viable tracks before it, e.g. flags
            // [F,T,F,T] with requested 3 gives start 1.
            val preceding = flags.subList(0, requested).count { it }
            return Trimmed(trimmed, preceding)
        }
        if (caseSensitive) return null

        /**
         * Search strictly after the requested index, never wrapping back; with no later viable
         * track the start is 0.
         */
        val forward = flags.indices.firstOrNull { it > requested && flags[it] }
        return Trimmed(trimmed, forward?.let { flags.subList(0, it).count { f -> f } } ?: 0)
    }
}
