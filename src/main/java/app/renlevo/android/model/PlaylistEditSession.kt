package app.renlevo.android.model

/**
 * One edit of the playlists that hold [songIds]: the playlists the songs go to ([targets]), taken
 * one at a time, with the songs that wait on the duplicate prompt's answer and that answer, kept
 * for the playlists after; and the playlists queued for the songs' removal, taken one at a time,
 * with how many removals went through and why the others failed.
 */
class PlaylistEditSession(val songIds: List<String>, removals: List<Playlist> = emptyList(), targets: List<Playlist> = emptyList()) {
    private val pendingTargets = ArrayDeque(targets)
    private val pendingRemovals = ArrayDeque(removals)
    /** The playlist the prompt asks about, with its split; null while none waits. */
    var asking: Pair<Playlist, PlaylistSplitter.SplitResult>? = null
        private set
    /** Add (true) or Skip (false): the answer for songs a playlist already holds; null until given. */
    var keepDuplicates: Boolean? = null
        private set
    /** The playlists songs went to, with how many songs each. */
    val added = LinkedHashMap<Playlist, Int>()
    var removeCount = 0
        private set
    /** The failed removals: each playlist with what went wrong. */
    val removeFailures = LinkedHashMap<Playlist, String>()

    @Synchronized
    fun nextTarget(): Playlist? = pendingTargets.removeFirstOrNull()

    @Synchronized
    fun ask(playlist: Playlist, split: PlaylistSplitter.SplitResult) { asking = playlist to split }

    private var taken: List<String> = emptyList()

    /** Keeps [keep] as the answer and gives the songs the asked playlist is to get: all, or the new ones. */
    @Synchronized
    fun takePendingNames(keep: Boolean): List<String> {
        val split = asking?.second ?: return emptyList()
        keepDuplicates = keep
        taken = if (keep) split.requested else split.fresh
        return taken
    }

    /** Ends the question: the taken songs count as added when [targetId] is the asked playlist's. */
    @Synchronized
    fun settle(targetId: String?) {
        asking?.first?.takeIf { it.id == targetId }?.let { recordAdded(it, taken.size) }
        asking = null
        taken = emptyList()
    }

    /** The asked playlist gets nothing. */
    @Synchronized
    fun cancelPending() = settle(null)

    @Synchronized
    fun recordAdded(playlist: Playlist, count: Int) { added[playlist] = (added[playlist] ?: 0) + count }

    @Synchronized
    fun nextRemove(): Playlist? = pendingRemovals.removeFirstOrNull()

    @Synchronized
    fun incrementRemoveCount() { removeCount++ }

    @Synchronized
    fun recordRemoveFailure(playlist: Playlist, message: String) { removeFailures[playlist] = message }
}
