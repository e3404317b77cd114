package app.renlevo.desktop.rockbox

import app.renlevo.android.model.Track

/** Full planned state of a sync, for review before applying it. */
data class RockboxSyncPreview(
    val summary: RockboxSyncSummary,
    val plan: RockboxSyncPlan,
    val tracksByID: Map<String, Track>,
    val playlistTracks: List<Pair<String, List<Track>>>,
    val manifestCorrupt: Boolean,
    val scopeComplete: Boolean,
)
