package app.renlevo.android.model

/** Playlists whose id is in the selected set, at most 20. */
object SelectedPlaylistFilter {
    fun filterPlaylists(available: List<Playlist>, selectedIds: Set<String>): List<Playlist> {
        if (selectedIds.isEmpty()) return emptyList()
        // Result follows the order of available, not of selectedIds.
        return available
            .filter { it.id in selectedIds }
            .take(20)
    }
}
