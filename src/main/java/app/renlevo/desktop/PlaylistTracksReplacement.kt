package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi

/**
 * Calls [SubsonicApi.syncTracks] with the captured playlist id and track ids.
 */
class PlaylistTracksReplacement(
    private val api: SubsonicApi,
    private val playlistId: String,
    private val trackIds: List<String>,
) {
    /**
     * The ids are fixed at construction, so every call resends the same playlist and tracks.
     */
    suspend operator fun invoke() {
        api.replacePlaylistTracks(playlistId, trackIds)
    }
}
