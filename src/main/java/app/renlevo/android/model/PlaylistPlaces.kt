package app.renlevo.android.model

/**
 * Which playlists hold a song, as far as the read has come: the [places] found so far, whether the
 * read has settled ([hasRead]), whether the playlist list itself failed ([listFailed]), how many
 * playlists could not be read ([unreadPlaylistCount]) and whether the playlists came from this
 * device rather than the server ([readsFromDevice]).
 */
data class PlaylistPlaces(
    val places: List<PlaylistSongPlace> = emptyList(),
    val hasRead: Boolean = false,
    val listFailed: Boolean = false,
    val unreadPlaylistCount: Int = 0,
    val readsFromDevice: Boolean = false,
) {
    /** The summary line's state: the places themselves. */
    val summary: PlaylistPlaces get() = this

    /** Nothing could be shown for sure: the list failed, or no place was found and some playlists went unread. */
    val unreadable: Boolean get() = listFailed || (places.isEmpty() && unreadPlaylistCount > 0)

    /** The line under the rows: the playlists that went unread, or where the playlists came from. */
    val statusText: String?
        get() = when {
            !hasRead -> null
            listFailed -> "Couldn't load your playlists."
            unreadPlaylistCount == 1 -> "1 playlist couldn't be read."
            unreadPlaylistCount > 1 -> "$unreadPlaylistCount playlists couldn't be read."
            readsFromDevice -> "From the playlists saved on this device."
            else -> null
        }

    /** The header: where [sourceName] stands, or that the playlists are still being read. */
    fun describeOn(sourceName: String): String = when {
        places.size == 1 -> "\u201C$sourceName\u201D is in 1 playlist"
        places.size > 1 -> "\u201C$sourceName\u201D is in ${places.size} playlists"
        !hasRead -> "Looking for \u201C$sourceName\u201D in your playlists"
        unreadable -> "Couldn't tell which playlists hold \u201C$sourceName\u201D"
        else -> "\u201C$sourceName\u201D is in none of your playlists"
    }

    companion object {
        /** The loading row as read aloud. */
        fun loadingLabel(sourceName: String): String = "Loading playlists that hold $sourceName"
    }
}
