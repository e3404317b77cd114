package app.renlevo.android.model

/**
 * Staleness decisions for the release-date index, kept pure so each branch is
 * unit testable.
 */
object SyncDecider {
    /** How the library walk should be handled. */
    enum class WalkState {
        /** Nothing changed since the last walk. */
        UNCHANGED,

        /** Walk the library to discover new release dates. */
        WALK
    }

    /**
     * Walks when the given last-modified stamp differs from the one stored in
     * [meta]; without a stamp, walks once the last walk is a day old.
     */
    fun walkDecision(meta: ReleaseDateIndexMeta, freshWalkDay: Long?, nowMs: Long): WalkState {
        // When a stamp is given, it decides on its own and the elapsed time is ignored.
        if (freshWalkDay != null) {
            return if (meta.lastModified != freshWalkDay) WalkState.WALK else WalkState.UNCHANGED
        }
        // No last-modified stamp: walk again once the last walk is 24 hours old.
        return if (nowMs - meta.walkedAtMs >= 86_400_000L) WalkState.WALK else WalkState.UNCHANGED
    }

    fun cacheDecision(meta: ReleaseDateIndexMeta?, nowMs: Long, forceRefetch: Boolean): CacheDecision {
        if (forceRefetch) return CacheDecision.WALK
        // Without stored meta there is nothing to compare against, so walk.
        if (meta == null) return CacheDecision.WALK
        // A clock that moved backwards gives a negative age, which counts as fresh.
        val age = nowMs - meta.checkedAtMs
        // A check younger than 15 minutes is trusted as is.
        if (age < 900_000L) return CacheDecision.USE_CACHE
        // A check that is 15 minutes old or more goes to the gate instead of walking outright.
        return CacheDecision.ASK_GATE
    }

    enum class CacheDecision { USE_CACHE, ASK_GATE, WALK }
}
