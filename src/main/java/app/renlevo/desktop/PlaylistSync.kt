/*
 * Fills the playlist song cache for playlists missing from the playlist index. It then publishes
 * that result merged with the track IDs of the repository's current playlists.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Playlist
import app.renlevo.desktop.data.DownloadMapper
import app.renlevo.desktop.data.PlaylistSongCache
import kotlinx.coroutines.CoroutineScope

class PlaylistSync(
    private val playlists: List<Playlist>,
    private val appController: AppController,
    private val api: SubsonicApi
) {
    suspend fun runSync(scope: CoroutineScope) {
        val missingIds = PlaylistSongCache.missingIn(playlists, appController.playlistIndex().snapshot().keys)
        // Each fetch uses a new FetchTrackIds. A failed fetch hands null to loadSongs.
        val cached = appController.playlistSongCache().loadSongs(missingIds) { id ->
            FetchTrackIds(scope, api).fetchTrackIds(id)
        }
        appController.playlistCacheState().value = PlaylistSongCache.merge(
            cached,
            DownloadMapper.trackIdsOf(appController.repository().playlistFlow().value)
        )
    }
}
