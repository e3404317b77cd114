package app.renlevo.desktop.rockbox

/** One scope entry: a track ID and its on-device path. */
data class RockboxSyncScopeItem(
    val trackID: String,
    val path: String,
)
