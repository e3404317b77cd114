package app.renlevo.android.model

/**
 * One edit of the playlists that hold [songIds]: the playlists queued for the songs' removal,
 * taken one at a time, with how many removals went through and why the others failed.
 */
class PlaylistEditSession(val songIds: List<String>, removals: List<Playlist> = emptyList()) {
    private val pendingRemovals = ArrayDeque(removals)
    var removeCount = 0
        private set
    /** The failed removals: each playlist with what went wrong. */
    val removeFailures = LinkedHashMap<Playlist, String>()

    @Synchronized
    fun nextRemove(): Playlist? = pendingRemovals.removeFirstOrNull()

    @Synchronized
    fun incrementRemoveCount() { removeCount++ }

    @Synchronized
    fun recordRemoveFailure(playlist: Playlist, message: String) { removeFailures[playlist] = message }
}
