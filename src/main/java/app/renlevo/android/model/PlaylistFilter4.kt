package app.renlevo.android.model

/** Pipeline: filter, then sort. */
object PlaylistFilter4 {
    fun filterPlaylists(
        confirmed: List<Playlist>,
        sortOrderDescending: Boolean, sortByCount: PlaylistSort, sortFolder: Set<String>
    ): List<Playlist> {
        // Sorting runs on the filtered list, so removed playlists never reach the sorter.
        val filtered = RecordedPlaylistFilter.filterPlaylists(confirmed, sortOrderDescending)
        return PlaylistSort.sortPlaylists(filtered, sortByCount, sortFolder)
    }
}
