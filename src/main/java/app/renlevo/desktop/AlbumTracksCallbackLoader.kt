/*
 * Loads an album's tracks and hands them, with the album name, to a callback.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Album
import app.renlevo.android.model.Track

private suspend fun AppController.requestAlbumTracksImpl(
    album: Album,
    callback: (List<Track>, String) -> Unit,
) {
    // Without an API no callback runs, but a failed request below still calls back with an empty
    // list.
    val api = api ?: return
    val tracks = runCatching { api.getAlbumWithSongs(album.id).second }.getOrDefault(emptyList())
    callback(tracks, album.name)
}
