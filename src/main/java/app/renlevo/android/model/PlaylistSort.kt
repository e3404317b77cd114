package app.renlevo.android.model

/**
 * The Playlists list's order, kept in the settings by its constant's name: by name, or most songs
 * first ([PlaylistListing]'s `sort`); the pinned playlists come first either way.
 */
enum class PlaylistSort(val label: String) {
    NAME("Name"),
    SONG_COUNT("Most Songs");

    companion object {
        /** [playlists] in [sort]'s order, those of [pinnedIds] first; ties by name. */
        fun sortPlaylists(playlists: List<Playlist>, sort: PlaylistSort, pinnedIds: Set<String>): List<Playlist> {
            val byName = compareBy<Playlist, String>(String.CASE_INSENSITIVE_ORDER) { it.name }
            val order = if (sort == SONG_COUNT) compareByDescending<Playlist> { it.songCount ?: 0 }.then(byName) else byName
            return playlists.sortedWith(compareBy<Playlist> { it.id !in pinnedIds }.then(order))
        }
    }
}
