/*
 * Fetches an album's songs from the server and passes them, with the album's name, to a callback.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Album
import app.renlevo.android.model.Track

private class AlbumTracksWithNameLoader(
    private val controller: AppController,
    private val onLoaded: (List<Track>, String) -> Unit,
    private val album: Album,
) {
    suspend fun run() {
                    val service = controller.subsonicApi() ?: return
                    // A failed request becomes an empty list, which skips the callback.
                    val (_, tracks) = runCatching { service.getAlbumWithSongs(album.id) }.getOrDefault(null to emptyList())
                    if (tracks.isNotEmpty()) onLoaded(tracks, album.name)
                }
}
