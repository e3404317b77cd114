package app.renlevo.desktop.scenes

import app.renlevo.android.model.SmartPlaylist
import app.renlevo.android.model.SmartRule

/** What a smart playlist's library scan depends on: a change to any of these starts a new scan. */
internal data class ScanKey(
    val rules: List<SmartRule>,
    val match: SmartPlaylist.Match,
    val query: String?,
    val retryToken: Int,
)
