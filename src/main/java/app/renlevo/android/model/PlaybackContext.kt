package app.renlevo.android.model

// The playback context of a track. Precedence: playlist beats album beats none.
sealed interface PlaybackContext {
    data class Playlist(val id: String) : PlaybackContext
    data class Album(val id: String) : PlaybackContext

    companion object {
        // A playlist context needs the owner id to be among the given ids; otherwise a
        // non-empty album id gives an album context.
        fun create(playlistId: String?, userPlaylistIds: Collection<String>, ownerId: String?, albumId: String?): PlaybackContext? = when {
            // The check tests ownerId against userPlaylistIds, not playlistId.
            playlistId != null && ownerId != null && userPlaylistIds.contains(ownerId) -> Playlist(playlistId)
            // An empty album id gives no context, just as null does.
            albumId != null && albumId.isNotEmpty() -> Album(albumId)
            else -> null
        }
    }
}
