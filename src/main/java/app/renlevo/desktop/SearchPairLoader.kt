/*
 * Matches a query against a given track list and returns the matching tracks and albums together
 * as one pair.
 */
package app.renlevo.desktop

/** Loads matching tracks and albums for a search query. */
internal class SearchPairLoader(
    private val repository: app.renlevo.android.model.LibraryRepository,
    private val tracks: List<app.renlevo.android.model.Track>,
    private val query: String,
) {
    suspend fun runWith(scope: kotlinx.coroutines.CoroutineScope): Pair<List<app.renlevo.android.model.Track>, List<app.renlevo.android.model.Album>> {
        // The two lookups run one after the other on the same tracks and query, and each gets
        // Int.MAX_VALUE as its third argument.
        return (Pair(repository.matchTracks(tracks, query, Int.MAX_VALUE), repository.matchAlbums(tracks, query, Int.MAX_VALUE)))
    }
}
