package app.renlevo.desktop.rockbox

/** Outcome of applying a plan: counts plus how many deletions were skipped. */
data class RockboxSyncOutcome(
    val removed: Int = 0,
    val moved: Int = 0,
    val enqueuedTracks: Int = 0,
    val deletionsSkipped: Int = 0,
)
