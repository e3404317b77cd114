package app.renlevo.desktop

import app.renlevo.android.model.Album
import app.renlevo.desktop.scenes.QueueMode
import app.renlevo.desktop.player.PlayerController
import kotlinx.coroutines.CoroutineScope

/**
 * Synthetic bridge that fetches the album's songs through the view
 * model's API client and hands them, or an empty list on failure,
 * to `playAlbumTracks`.
 */
class AlbumPlayLoader(
    private val owner: DesktopViewModel,
    private val album: Album,
    private val player: PlayerController,
    private val callback: (Int, QueueMode) -> Unit,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // Without an API client this returns early and playAlbumTracks is never called.
        val api = owner.apiOrNull() ?: return
        // A failed fetch becomes an empty list, which is still handed on below.
        val songs = runCatching { api.getAlbumWithSongs(album.id).second }.getOrElse { emptyList() }
        playAlbumTracks(owner, player, callback, songs)
    }
}
