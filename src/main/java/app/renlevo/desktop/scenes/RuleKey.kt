package app.renlevo.desktop.scenes

import app.renlevo.android.model.SmartPlaylist
import app.renlevo.android.model.SmartRule

/** Key combining smart-playlist rules, match mode, library and retry attempt. */
private data class RuleKey(
    val rules: List<SmartRule>,
    val match: SmartPlaylist.Match,
    val library: String?,
    val retryAttempt: Int,
)
