package app.renlevo.android.model

/** Bounded jukebox queue mirror: ids[0] is at absolute index [start], length ≤ [MAX]. */
data class JukeboxQueueWindow(
    val start: Int = 0,
    val ids: List<String> = emptyList(),
) {
    /**
     * Also true past the end and on an empty window, where 0 >= -1.
     */
    fun isAtEnd(windowIndex: Int): Boolean = windowIndex >= ids.size - 1

    fun toAbsoluteIndex(windowIndex: Int): Int = start + windowIndex

    fun toWindowIndex(absoluteIndex: Int): Int? {
        val w = absoluteIndex - start
        // Null for any index before start or past the window.
        return if (w in ids.indices) w else null
    }

    /** Split [ids] into chunks of at most [MAX_CHUNK]. */
    fun chunkIds(): List<List<String>> = ids.chunked(MAX_CHUNK)

    companion object {
        const val MAX_CHUNK: Int = 200

        const val MAX: Int = 500

        /** Clamp [start] and take up to [MAX] ids from [allIds]. */
        fun createWindow(
            start: Int,
            allIds: List<String>,
        ): JukeboxQueueWindow {
            if (allIds.isEmpty()) return JukeboxQueueWindow()
            // Start 600 over 550 ids clamps to 549, leaving a one-id window.
            val s = start.coerceIn(0, allIds.lastIndex)
            // 1000 ids from start 100 keep ids 100..599.
            val end = minOf(allIds.size, s + MAX)
            // toList copies the subList view, so the window does not track later changes to
            // allIds.
            return JukeboxQueueWindow(start = s, ids = allIds.subList(s, end).toList())
        }

        fun hashIds(ids: List<String>): Int {
            var h = ids.size
            for (id in ids) h = h * 31 + id.hashCode()
            return h
        }
    }
}
