package app.renlevo.android.model

/** Pipeline: filter, then sort. */
object PlaylistListing {
    fun filterPlaylists(
        confirmed: List<Playlist>,
        hideRecorded: Boolean, sort: PlaylistSort, pinnedIds: Set<String>
    ): List<Playlist> {
        // Sorting runs on the filtered list, so removed playlists never reach the sorter.
        val filtered = RecordedPlaylistFilter.filterPlaylists(confirmed, hideRecorded)
        return PlaylistSort.sortPlaylists(filtered, sort, pinnedIds)
    }
}
