/*
 * Loads an album's tracks and passes them to setTrackList.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Album
import app.renlevo.android.model.Track

private suspend fun AppController.loadAlbumTracksImpl(album: Album) {
    val api = api ?: return
    val tracks = runCatching { api.getAlbumWithSongs(album.id).second }.getOrDefault(emptyList())
    // A failed or empty fetch leaves the existing track list untouched.
    if (tracks.isNotEmpty()) setTrackList(tracks)
}
