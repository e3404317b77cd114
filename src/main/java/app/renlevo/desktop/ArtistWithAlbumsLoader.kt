package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.ArtistWithAlbums
import app.renlevo.android.model.LibraryIndexer
import app.renlevo.android.model.Track

/**
 * Supplies the artist with albums, preferring a result built from tracks already loaded over a
 * fresh load.
 */
internal class ArtistWithAlbumsLoader(
    private val tracks: List<Track>?,
    private val app: AppViewModel,
    private val client: SubsonicApi,
    private val header: LibraryRoute,
    private val state: MutableState<List<Track>>,
) : suspend () -> ArtistWithAlbums {

    override suspend fun invoke(): ArtistWithAlbums {
        // Fast path: build the result from the already loaded tracks
        if (tracks != null) {
            val fromViewModel = LibraryIndexer.artistWithAlbums(tracks, (header as LibraryRoute.ArtistD).artist.id,
                app.loadLibraryIndex())
            // A null result falls through to the full load.
            if (fromViewModel != null) return fromViewModel
        }

        val result = app.loadArtistDetails(client, (header as LibraryRoute.ArtistD).artist)
        // Only the full load sets contributed songs on the state; the fast path leaves it
        // unchanged. Where none credits the artist, the songs its name's search found stand in.
        val songs = result.contributedSongs.ifEmpty { result.fallbackSongs }
        setContributedSongs(state, songs)
        return ArtistWithAlbums(
            result.artist,
            result.albums,
            songs,
        )
    }
}
