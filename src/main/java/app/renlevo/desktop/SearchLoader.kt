/*
 * Builds search results by passing the track list fixed at construction to the indexer's
 * searchResults; this call passes no query string, only the tracks.
 */
package app.renlevo.desktop

import app.renlevo.android.model.LibraryIndexer
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

class SearchLoader(
    private val indexer: LibraryIndexer,
    private val tracks: List<Track>
) {
    suspend fun loadSearchResults(scope: CoroutineScope): SearchResults = indexer.searchResults(tracks)
}
