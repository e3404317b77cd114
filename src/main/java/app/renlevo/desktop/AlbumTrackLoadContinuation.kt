package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.api.fetchAlbumIds
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackRanker
import kotlinx.coroutines.CoroutineScope

/**
 * Resolves the artist's albums, fetches each album's tracks one after another,
 * then ranks the combined list via TrackRanker.
 */
private class AlbumTrackLoadContinuation(
    private val app: AppViewModel,
    private val header: Screen,
    private val state: MutableState<List<Track>>,
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Without a client nothing is published and the state keeps its value.
        val client = app.currentClient() ?: return

        val allTracks = runCatching {
            // If the header is not ArtistDetail, this cast fails inside runCatching and the result
            // is an empty list.
            val artistId = (header as Screen.ArtistDetail).artist.id
            val eo = app.preferences().value
            val selected = eo.selectedIds

            // Step 1: resolve album IDs
            val (_, albums) = fetchAlbumIds(client, artistId, selected)

            // Step 2: fetch each album's tracks; a failed album contributes nothing
            albums.flatMap { album ->
                runCatching { client.getAlbumWithSongs(album.id).second }
                    .getOrDefault(emptyList())
            }
        }.getOrDefault(emptyList())

        // Any earlier failure reaches here as an empty list, which is still ranked and published.
        setTrackListRanked(state, TrackRanker.rank(allTracks, 10))
    }
}
