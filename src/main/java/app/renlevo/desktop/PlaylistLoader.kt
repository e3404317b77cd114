/*
 * Fetches an artist route's playlists, drops those the shared cache excludes as default genres,
 * and publishes the rest into Compose state.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.AppCache
import app.renlevo.android.model.Playlist

private suspend fun runWithScope(model: DesktopViewModel, item: LibraryRoute, state: MutableState<List<Playlist>>) {
    // The cast sits inside runCatching, so a non-artist route or a failed fetch becomes an empty
    // list.
    val result = runCatching {
        val artist = (item as LibraryRoute.ArtistD).artist
        model.fetchPlaylists(artist.id, artist.name)
    }
    val playlists = result.getOrDefault(emptyList())
    val visiblePlaylists = AppCache.instance.excludeDefaultGenres(playlists)
    setPlaylists(state, visiblePlaylists)
}
