package app.renlevo.desktop

import app.renlevo.android.model.Album

/** Synthetic bridge that fetches the album's songs and queues them for download when there are any. */
class AlbumDownload(
    private val owner: DesktopViewModel,
    private val album: Album,
) {
    suspend fun runSuspend(scope: kotlinx.coroutines.CoroutineScope) {
        val api = owner.apiOrNull() ?: return
        val songs = runCatching { api.getAlbumWithSongs(album.id).second }.getOrElse { emptyList() }
        // Empty when the fetch failed or the album has no songs; then nothing is queued.
        if (songs.isNotEmpty()) owner.downloads().downloadTracks(songs)
    }
}
