/*
 * Wraps a SubsonicApi as a PlaylistApi, passing each playlist call through to its matching fetch,
 * create or update method.
 */
package app.renlevo.android.api

object PlaylistAdapters {
    fun adapt(api: SubsonicApi): PlaylistApi = object : PlaylistApi {
        override suspend fun getPlaylists() = api.fetchPlaylists()

        override suspend fun getTrack(id: String) = api.fetchPlaylistDetails(id)

        // A null id from createPlaylist becomes an empty string, because this method's return type
        // is a non-null String.
        override suspend fun createPlaylist(name: String, songIds: List<String>): String =
            api.createPlaylist(name, songIds).orEmpty()

        override suspend fun updatePlaylist(
            playlistId: String,
            comment: String?,
            isPublic: Boolean?,
            songIdsToAdd: List<String>,
            songIndexesToRemove: List<Int>,
        ) {
            api.updatePlaylist(playlistId, comment, isPublic, songIdsToAdd, songIndexesToRemove)
        }
    }
}
