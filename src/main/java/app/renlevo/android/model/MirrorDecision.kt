package app.renlevo.android.model

/**
 * What one mirror pass should do. `Run` carries the tracks to fetch and the
 * backlog left for a later pass; everything else is a typed reason to skip.
 */
sealed interface MirrorDecision {
    /**
     * deferred counts the missing tracks left over after this pass's storage and per-run limits.
     */
    data class Run(val trackIds: List<String>, val deferred: Int) : MirrorDecision

    sealed interface SkipReason : MirrorDecision {
        data object Off : SkipReason
        /**
         * nextRunAtMs is the last run time plus the schedule interval in milliseconds.
         */
        data class NotDue(val nextRunAtMs: Long) : SkipReason
        data object UpToDate : SkipReason
        data object Busy : SkipReason
        data object Metered : SkipReason
        /**
         * Not even one track fits above the floor. missingCount is the whole backlog.
         */
        data class LowStorage(
            val freeBytes: Long,
            val floorBytes: Long,
            val missingCount: Int,
        ) : SkipReason
    }
}
