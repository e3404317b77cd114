/*
 * Builds an artist list by handing the tracks and the string-keyed artist-facts map given at
 * construction to the indexer's composerArtists call, and returns its result without filtering or
 * caching.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Artist
import app.renlevo.android.model.ArtistFacts
import app.renlevo.android.model.LibraryIndexer
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

class ArtistFallbackLoader(
    private val indexer: LibraryIndexer,
    private val tracks: List<Track>,
    private val artistFacts: Map<String, ArtistFacts>
) {
    suspend fun loadArtistsFallback(scope: CoroutineScope): List<Artist> = indexer.composerArtists(tracks, artistFacts)
}
