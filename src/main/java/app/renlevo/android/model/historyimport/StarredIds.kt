package app.renlevo.android.model.historyimport

/** Ids of the starred songs, albums and artists. */
data class StarredIds(
    val songs: Set<String> = emptySet(),
    val albums: Set<String> = emptySet(),
    val artists: Set<String> = emptySet(),
)
