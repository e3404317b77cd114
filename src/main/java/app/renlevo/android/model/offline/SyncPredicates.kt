package app.renlevo.android.model.offline

/**
 * Pure decision functions over an OPTIONAL stored snapshot + current signals.
 */
object SyncPredicates {

    /** Returns [ifTrue] when [select] is true, else [ifFalse]. */
    fun pick(select: Boolean, ifTrue: Long?, ifFalse: Long?): Long? = if (select) ifTrue else ifFalse

    /** True only when a prior sync recorded albums but 0 songs. */
    fun hasAlbumsWithoutSongs(isSubsonic: Boolean, snapshot: LibrarySyncSnapshot?): Boolean =
        isSubsonic && (snapshot?.songCount ?: 0) == 0 && (snapshot?.albumCount ?: 0) > 0

    /**
     * True when it is provably safe to short-circuit to Synced. Every branch
     * short-circuits `false` (run the sync) on uncertainty.
     */
    fun isUnchangedSince(
        isSubsonic: Boolean,
        snapshot: LibrarySyncSnapshot?,
        currentValue: Long?,
        pendingActions: Int,
    ): Boolean {
        // Subsonic servers never short-circuit.
        if (isSubsonic) return false
        // A snapshot that never completed always triggers a sync.
        if (snapshot?.completedAtMs == null) return false
        val stored = snapshot.lastModified ?: return false
        val current = currentValue ?: return false
        // Stored 100, current 100 but 1 pending action still returns false.
        return stored == current && pendingActions == 0
    }
}
