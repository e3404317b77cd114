package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.api.loadArtistWithAlbums
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackRanking
import kotlinx.coroutines.CoroutineScope

/**
 * Resolves the artist's albums, fetches each album's tracks one after another,
 * then ranks the combined list via TrackRanking.
 */
internal class ArtistPopularTracksLoader(
    private val app: AppViewModel,
    private val header: LibraryRoute,
    private val state: MutableState<List<Track>>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Without a client nothing is published and the state keeps its value.
        val client = app.currentClient() ?: return

        val allTracks = runCatching {
            // If the header is not ArtistDetail, this cast fails inside runCatching and the result
            // is an empty list.
            val artistId = (header as LibraryRoute.ArtistD).artist.id
            val selected = app.musicFolderIds()

            // Step 1: resolve album IDs
            val (_, albums) = loadArtistWithAlbums(client, artistId, selected)

            // Step 2: fetch each album's tracks; a failed album contributes nothing
            albums.flatMap { album ->
                runCatching { client.getAlbumWithSongs(album.id).second }
                    .getOrDefault(emptyList())
            }
        }.getOrDefault(emptyList())

        // Any earlier failure reaches here as an empty list, which is still ranked and published.
        setTrackListRanked(state, TrackRanking.topPlayed(allTracks, 10))
    }
}
