package app.renlevo.android.model

/**
 * Pure transforms on a cached list of [Playlist]s. Each returns the new
 * list, or `null` when the list stays unchanged.
 */
object PlaylistListEditor {

    /**
     * Raise the cached [Playlist]'s `songCount` by the number of added
     * tracks. Returns the new list, or `null` when the playlistId isn't
     * cached. Clamps at zero. A null `songCount` is treated as 0.
     */
    fun addTracksToPlaylist(
        playlists: List<Playlist>,
        playlistId: String,
        trackIds: List<String>,
    ): List<Playlist>? {
        // With duplicate ids, only the first match is updated.
        val idx = playlists.indexOfFirst { it.id == playlistId }
        if (idx < 0) return null
        // The copy leaves the caller's list untouched; only the matched index changes.
        val updated = playlists.toMutableList()
        updated[idx] = playlists[idx].copy(
            songCount = Math.max(0, (playlists[idx].songCount ?: 0) + trackIds.size),
        )
        return updated
    }

    /**
     * Insert a fresh [Playlist] at the head of the cached list with
     * `songCount` equal to the number of tracks. Returns null if `newId`
     * is already cached.
     */
    fun insertNewPlaylist(
        playlists: List<Playlist>,
        newId: String,
        name: String,
        trackIds: List<String>,
    ): List<Playlist>? {
        val alreadyCached = playlists.any { it.id == newId }
        // A duplicate id yields null instead of a second entry with the same id.
        if (alreadyCached) return null
        return listOf(Playlist(id = newId, name = name, songCount = trackIds.size)) + playlists
    }

    /**
     * Replace the cached [Playlist] preserving the existing `name` if the
     * caller passed an empty one. Returns null when `id` isn't cached.
     */
    fun replacePlaylist(
        playlists: List<Playlist>,
        id: String,
        playlist: Playlist,
    ): List<Playlist>? {
        val idx = playlists.indexOfFirst { it.id == id }
        if (idx < 0) return null
        val name = if (playlist.name.isEmpty()) playlists[idx].name else playlist.name
        val updated = playlists.toMutableList()
        // An empty incoming name keeps the cached one, e.g. "" over "Road" stays "Road"; otherwise
        // the given instance is stored as is.
        updated[idx] = if (name == playlist.name) playlist else playlist.copy(name = name)
        return updated
    }
}
