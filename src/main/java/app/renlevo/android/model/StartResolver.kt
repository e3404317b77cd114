package app.renlevo.android.model

/**
 * Start resolution.
 *
 * Turns the requested target start into a `(sourceIndex, positionMs)` pair. The
 * position is only applied when the chosen track is the exact track that was
 * requested; otherwise playback starts at 0.
 */
object StartResolver {
    /** The outcome of resolving where playback should begin. */
    data class Start(val index: Int, val positionMs: Long)

    /**
     * Resolves the start. Returns `null` when [sourceIds] or [targetIds] is empty.
     *
     * When [sourceIds] is the same length as [targetIds] the mapping is identity.
     * Otherwise we look for the targeted id in [sourceIds] and, failing that, for
     * the next target id that is present in [sourceIds], falling back to the last
     * source index.
     */
    fun resolveStart(
        sourceIds: List<String>,
        targetIds: List<String>,
        startIndex: Int,
        startId: String?,
        startPositionMs: Long,
    ): Start? {
        if (sourceIds.isEmpty() || targetIds.isEmpty()) return null

        /**
         * An out-of-range request is pulled into bounds: 7 with three targets becomes 2, and -1
         * becomes 0.
         */
        val clampedTarget = startIndex.coerceIn(0, targetIds.size - 1)

        val resolvedIndex: Int = if (sourceIds.size == targetIds.size) {
            clampedTarget.coerceAtMost(sourceIds.size - 1)
        } else {
            val direct = sourceIds.indexOf(targetIds[clampedTarget])
            if (direct >= 0) {
                direct
            } else {
                val available = sourceIds.toHashSet()
                // Only targets at or after the clamped index are searched; earlier targets are
                // never chosen.
                val next = targetIds.subList(clampedTarget, targetIds.size).firstOrNull { it in available }
                // With no later target present in sources, playback falls back to the last source.
                next?.let { sourceIds.indexOf(it).takeIf { idx -> idx >= 0 } } ?: (sourceIds.size - 1)
            }
        }

        /**
         * The saved position is kept only when the resolved track is the requested id, and a
         * negative position becomes 0.
         */
        val position = if (startId != null && sourceIds[resolvedIndex] == startId) {
            startPositionMs.coerceAtLeast(0)
        } else {
            0L
        }
        return Start(resolvedIndex, position)
    }
}
