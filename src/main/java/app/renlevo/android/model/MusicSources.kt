package app.renlevo.android.model

/**
 * Bundle of connector reads + a `search` function. A single type so callers
 * can ask "is any source configured?" without inspecting individual functions.
 */
class MusicSources(
    val listenBrainz: (suspend () -> List<FreshFindCandidate>)?,
    val lastFm: (suspend () -> List<FreshFindCandidate>)?,
    val search: suspend (String) -> SearchResults,
) {
    /**
     * True when either connector read is set; search alone never counts as a source.
     */
    fun hasSources(): Boolean = listenBrainz != null || lastFm != null
}
