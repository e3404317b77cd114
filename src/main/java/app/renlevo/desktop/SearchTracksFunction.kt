/*
 * Searches tracks on the current server within the sorted selected libraries and passes the query
 * and the Int argument on to loadSongs.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import java.io.IOException

private class SearchTracksFunction(private val controller: AppController) : suspend (String, Int) -> List<Track> {
    override suspend fun invoke(
        p1: String,
        p2: Int
    ): List<Track> {
        // Without an active API, the search fails with IOException instead of returning an empty
        // list.
        val api = controller.currentApi() ?: throw IOException("No server")
                val lib = controller.librarySelection.value.sortedSelectedIds()
                return api.loadSongs(p1, 0, 0, p2, music = lib).tracks
    }

}
