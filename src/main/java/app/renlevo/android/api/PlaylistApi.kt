package app.renlevo.android.api

import app.renlevo.android.model.Playlist
import app.renlevo.android.api.SubsonicApi.PlaylistRead

/**
 * Playlist operations of the media API.
 */
interface PlaylistApi {
    /** Return user's playlists. */
    suspend fun getPlaylists(): List<Playlist>

    /**
     * Get playlist by ID with tracks.
     */
    suspend fun getTrack(id: String): PlaylistRead

    /**
     * Create new playlist with name and song IDs.
     */
    suspend fun createPlaylist(name: String, songIds: List<String> = emptyList()): String

    /**
     * Returns nothing, so failures can only surface as exceptions; a null comment or isPublic is
     * left unchanged, and the songs to add and the positions to remove arrive as separate lists.
     */
    suspend fun updatePlaylist(
        playlistId: String,
        comment: String? = null,
        isPublic: Boolean? = null,
        songIdsToAdd: List<String> = emptyList(),
        songIndexesToRemove: List<Int> = emptyList()
    )
}
