package app.renlevo.android.model

/** Pure playback-gate predicates. */
object PlaybackRules {

    fun isActiveNotReady(isActive: Boolean, isReady: Boolean): Boolean =
        isActive && !isReady

    /**
     * The normal (non-forced) start gate.
     * A track may start only when it has a source, the player is ready, this
     * arrival is the current track, and it isn't supposed to stay paused.
     */
    fun allowsStart(
        hasSource: Boolean,
        isReady: Boolean,
        isCurrent: Boolean,
        live: Boolean = false,
    ): Boolean {
        // Each gate returns early, so a missing source or an unready player fails before live or
        // isCurrent is considered.
        if (!hasSource) return false
        if (!isReady) return false
        // A live arrival never starts through this gate, even when it is ready and current.
        if (live) return false
        return isCurrent
    }

    /**
     * A prefetch fires when the toggle is on, the adjacent slot is present,
     * and either the resource isn't cached yet (`hasResource == false`) or the
     * caller `forced` a re-warm.
     */
    fun allowsPrefetch(
        island: Boolean,
        hasAdjacent: Boolean,
        hasResource: Boolean,
        forced: Boolean = false,
    ): Boolean =
        island && hasAdjacent && (!hasResource || forced)
}
