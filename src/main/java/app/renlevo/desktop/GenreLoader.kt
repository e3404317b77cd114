/*
 * Produces the genre list by passing the track list fixed at construction to the indexer, so each
 * call goes back to the indexer with the same tracks.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Genre
import app.renlevo.android.model.LibraryIndexer
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

class GenreLoader(
    private val indexer: LibraryIndexer,
    private val tracks: List<Track>
) {
    suspend fun loadGenres(scope: CoroutineScope): List<Genre> = indexer.genres(tracks)
}
