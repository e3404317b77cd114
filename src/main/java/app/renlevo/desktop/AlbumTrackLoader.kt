package app.renlevo.desktop

import app.renlevo.android.model.Album
import kotlinx.coroutines.CoroutineScope

/** Loads the tracks of [album] and hands them to [controller] when there are any. */
fun AlbumTrackLoader(
    controller: AppController,
    album: Album,
): suspend CoroutineScope.() -> Unit = load@{
    val api = controller.currentApi() ?: return@load
    // Any failure from the API becomes an empty list, so nothing is published.
    val tracks = runCatching { api.getAlbumWithSongs(album.id).second }.getOrDefault(emptyList())
    if (tracks.isNotEmpty()) controller.publishAlbumTracks(tracks)
}
