package app.renlevo.android.api

/**
 * The pure decision layer for favorite sync. Nothing in this object performs I/O.
 */
object FavoriteMerger {
    /**
     * The merge rule for folding local queue intent into the served `starred` set.
     *
     * Entries from [local] and [retryQueued] are considered together, and only [FavoriteKind.SONG] entries count.
     * Later intent wins per item by `queuedAtMs`; on equal timestamps the entry seen later wins.
     */
    fun mergeStarred(
        current: Set<String>,
        local: List<PendingFavorite>,
        retryQueued: List<PendingFavorite>,
    ): Set<String> {
        val latestByItem = HashMap<String, PendingFavorite>()
        // Local entries are walked first, so on a timestamp tie a retryQueued entry overrides a
        // local one for the same item. Within one list, the later position wins.
        for (entry in local + retryQueued) {
            if (entry.kind != FavoriteKind.SONG) continue
            val existing = latestByItem[entry.itemId]
            if (existing == null) {
                latestByItem[entry.itemId] = entry
                continue
            }
            when {
                entry.queuedAtMs > existing.queuedAtMs -> latestByItem[entry.itemId] = entry
                entry.queuedAtMs < existing.queuedAtMs -> Unit
                else -> latestByItem[entry.itemId] = entry // On a timestamp tie, the later entry replaces the earlier one.
            }
        }

        // Works on a copy, so current is never mutated. Items with no SONG intent keep their
        // served state.
        val merged = current.toMutableSet()
        // Example: current {a, b}, latest a unstarred, latest c starred gives {b, c}. Adding a
        // present id or removing an absent one changes nothing.
        latestByItem.forEach { (songId, entry) -> if (entry.starred) merged.add(songId) else merged.remove(songId) }
        return merged
    }

    /**
     * True when [outcome] has dropped keys, or, unless [deliveredKept], sent keys — so the loop should schedule
     * another pass.
     */
    fun hasPendingWork(
        outcome: FavoriteFlushOutcome,
        deliveredKept: Boolean,
    ): Boolean = outcome.dropped.isNotEmpty() || (!deliveredKept && outcome.sent.isNotEmpty())

    /**
     * Derive a lit state: the measured [liveFlag] wins when present; otherwise [whenTrue] when [active], else
     * [whenTrue] or [whenFalse].
     */
    fun resolveFlag(
        liveFlag: Boolean?,
        active: Boolean,
        whenTrue: Boolean,
        whenFalse: Boolean,
    ): Boolean = liveFlag ?: if (active) whenTrue else whenTrue || whenFalse

    /**
     * Like [resolveFlag] but with no source-active signal: only the measured [liveFlag] or the [fallback] applies.
     */
    fun resolveFlagWithDefault(
        liveFlag: Boolean?,
        fallback: Boolean,
    ): Boolean = liveFlag ?: fallback

    /**
     * Apply star/unstar intent onto the served [current] set. An empty [changes] returns [current] unchanged; keys map
     * item id to the new starred state.
     */
    fun applyStarChanges(
        current: Set<String>,
        changes: Map<String, Boolean>,
    ): Set<String> {
        // Returns the same set object, not a copy, so callers may get back the instance they
        // passed in.
        if (changes.isEmpty()) return current
        val next = current.toMutableSet()
        // Example: current {x}, changes {x=false, y=true} gives {y}.
        changes.forEach { (id, starred) -> if (starred) next.add(id) else next.remove(id) }
        return next
    }
}
