/*
 * Filters playlists down to one owner group, taking the selection either directly or from a
 * persisted per-server, per-user map. The selection is checked against an ordered "theoretical"
 * list, while the returned items come from the caller's list.
 */
package app.renlevo.android.model

/**
 * Owner-filtered playlist selection, with the persisted-filter fallback.
 */
object PlaylistSelectionFilter {
    fun applyOrdering(playlists: List<Playlist>, renleVoTags: Boolean, prefixOrder: (List<Playlist>) -> List<Playlist>): List<Playlist> {
        return RecordedPlaylistFilter.filterPlaylists(prefixOrder(playlists), renleVoTags)
    }

    fun filterForSelection(
        playlists: List<Playlist>,
        theoretical: List<Playlist>,
        selection: PlaylistOwnerSelection,
        username: String?,
        renleVoTags: Boolean,
        prefixOrder: (List<Playlist>) -> List<Playlist>,
    ): List<Playlist> {
        // Same result as filterByOwner would give for All, without building the ordered list.
        if (selection == PlaylistOwnerSelection.AllSelection) return playlists
        // An Owner absent from the ordered theoretical list falls back to All, returning playlists
        // unchanged.
        return PlaylistOwnerFilter.filterByOwner(selection, playlists, applyOrdering(theoretical, renleVoTags, prefixOrder), username)
    }

    fun filterForOwnerMap(
        playlists: List<Playlist>,
        theoretical: List<Playlist>,
        ownerMap: Map<String, String>,
        baseURL: String?,
        username: String?,
        renleVoTags: Boolean,
        prefixOrder: (List<Playlist>) -> List<Playlist>,
    ): List<Playlist> {
        // Blank baseURL or username, or an unparseable stored entry, yields All.
        val selection = PlaylistOwnerSelection.resolve(ownerMap, baseURL, username)
        return filterForSelection(playlists, theoretical, selection, username, renleVoTags, prefixOrder)
    }
}
