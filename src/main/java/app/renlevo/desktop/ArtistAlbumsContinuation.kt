package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.api.ApiClient
import app.renlevo.android.model.ArtistWithAlbums
import app.renlevo.android.model.LocalArtistResolver
import app.renlevo.android.model.Track

/**
 * Supplies the artist with albums, preferring a result built from tracks already loaded over a
 * fresh load.
 */
private class ArtistAlbumsContinuation(
    private val tracks: List<Track>?,
    private val app: AppViewModel,
    private val client: ApiClient,
    private val header: Screen,
    private val state: MutableState<List<Track>>,
) : suspend () -> ArtistWithAlbums {

    override suspend fun invoke(): ArtistWithAlbums {
        // Fast path: build the result from the already loaded tracks
        if (tracks != null) {
            val fromViewModel = LocalArtistResolver.resolve(tracks, (header as Screen.ArtistDetail).artist.id,
                app.loadAlbumMap())
            // A null result falls through to the full load.
            if (fromViewModel != null) return fromViewModel
        }

        val result = app.loadArtistDetails(client, (header as Screen.ArtistDetail).artist)
        // Only the full load sets contributed songs on the state; the fast path leaves it
        // unchanged.
        setContributedSongs(state, result.contributedSongs)
        return ArtistWithAlbums(
            result.artist,
            result.albums,
            result.contributedSongs,
        )
    }
}
