package app.renlevo.desktop.rockbox

/** Pure reconciliation logic; gathers no state and performs no I/O. */
object SyncPlanner {
    /**
     * Computes the sync plan from the computed scope, the manifest, and the on-device files.
     */
    fun plan(
        scope: List<RockboxSyncScopeItem>,
        format: String,
        manifest: Map<String, RockboxSyncManifestEntry>,
        onDevicePaths: Set<String>,
        removeStale: Boolean,
    ): RockboxSyncPlan {
        val adds = mutableListOf<RockboxSyncScopeItem>()
        val reEncodes = mutableListOf<Pair<RockboxSyncScopeItem, String>>()
        val moves = mutableListOf<Pair<RockboxSyncScopeItem, String>>()
        val skips = mutableListOf<String>()
        val scopeTrackIDs = scope.map { it.trackID }.toHashSet()
        val scopePaths = scope.map { it.path }.toHashSet()
        for (item in scope) {
            val entry = manifest[item.trackID]
            if (entry == null) {
                adds += item
                continue
            }
            // The format check comes before the path check, so a format change re-encodes even
            // when the file is missing or elsewhere.
            if (entry.format != format) {
                // Format changed: re-encode, paired with the recorded device path.
                reEncodes += item to entry.path
                continue
            }
            if (entry.path in onDevicePaths) {
                if (entry.path == item.path) {
                    skips += item.trackID
                } else {
                    moves += item to entry.path
                }
            } else {
                // The recorded file is missing from the device; add it again.
                adds += item
            }
        }
        val removes = if (removeStale) {
            // Only entries for tracks that left the scope are removed. Paths still claimed by a
            // scope item are kept, shared paths are listed once, and the list is sorted so the
            // order is stable.
            manifest
                .filterKeys { it !in scopeTrackIDs }
                .values
                .map { it.path }
                .filter { it !in scopePaths }
                .distinct()
                .sorted()
        } else {
            emptyList()
        }
        return RockboxSyncPlan(adds, reEncodes, moves, skips, removes)
    }
}
