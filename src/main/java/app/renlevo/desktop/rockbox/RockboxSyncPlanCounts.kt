package app.renlevo.desktop.rockbox

/** Per-category counts of a sync plan. */
data class RockboxSyncPlanCounts(
    val moves: Int = 0,
    val removes: Int = 0,
    val playlists: Int = 0,
)
