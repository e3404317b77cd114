package app.renlevo.android.model

/** Playlist membership changes: entries to add and entries to remove. */
data class PlaylistManageChanges(val add: List<String>, val remove: List<String>) {
    val isEmpty get() = add.isEmpty() && remove.isEmpty()

    companion object {
        /** Entries of [allPlaylistPaths] that are wanted but not present go to add; present but unwanted go to remove. */
        fun computeChanges(existingPaths: Set<String>, wanted: Set<String>, allPlaylistPaths: List<String>): PlaylistManageChanges {
            // Only paths in allPlaylistPaths count, and both lists follow its order. Wanted or
            // existing paths outside it are ignored.
            val add = allPlaylistPaths.filter {  it in wanted && it !in existingPaths }
            val remove = allPlaylistPaths.filter {  it in existingPaths && it !in wanted }
            return PlaylistManageChanges(add, remove)
        }
    }
}
