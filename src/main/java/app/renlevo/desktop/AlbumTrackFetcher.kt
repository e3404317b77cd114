/*
 * Builds a suspend function that fetches one album's tracks, falling back to an empty list.
 */
package app.renlevo.desktop

import androidx.compose.foundation.layout.ColumnScope
import app.renlevo.android.model.Album
import app.renlevo.android.model.Track

fun ColumnScope.AlbumTrackFetcher(
    controller: AppController,
    album: Album,
): suspend () -> List<Track> = fetch@{
    val api = controller.currentApi() ?: return@fetch emptyList()
    // Only the second part of the returned pair is kept, and any exception thrown by the request
    // also yields an empty list.
    runCatching { api.getAlbumWithSongs(album.id).second }.getOrDefault(emptyList())
}
