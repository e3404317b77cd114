package app.renlevo.desktop

import app.renlevo.android.model.Artist
import app.renlevo.android.model.ArtistFacts
import app.renlevo.android.model.LibraryIndexer
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

class ArtistLoader(
    private val indexer: LibraryIndexer,
    private val tracks: List<Track>,
    private val artistFacts: Map<String, ArtistFacts>
) {
    /**
     * Builds artists from the tracks and artist facts given at construction, anew on each call.
     */
    suspend fun loadArtists(scope: CoroutineScope): List<Artist> = indexer.artists(tracks, artistFacts)
}
