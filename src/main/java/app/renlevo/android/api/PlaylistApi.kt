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
    suspend fun createPlaylist(name: String, songIds: List<String>): String

    /**
     * Returns nothing, so failures can only surface as exceptions; starred is nullable, and
     * itemIds and positions arrive as separate lists.
     */
    suspend fun syncFavorites(
        serverKey: String,
        itemType: String,
        starred: Boolean?,
        itemIds: List<String>,
        positions: List<Int>
    )
}
