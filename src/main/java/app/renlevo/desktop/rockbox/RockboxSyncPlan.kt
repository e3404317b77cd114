package app.renlevo.desktop.rockbox

/** A computed reconciliation to apply to the device. */
data class RockboxSyncPlan(
    val adds: List<RockboxSyncScopeItem> = emptyList(),
    val reEncodes: List<Pair<RockboxSyncScopeItem, String>> = emptyList(),
    val moves: List<Pair<RockboxSyncScopeItem, String>> = emptyList(),
    val skips: List<String> = emptyList(),
    val removes: List<String> = emptyList(),
)
