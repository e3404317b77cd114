/*
 * Fetches the view model's queue session, then passes it with the start position, initial tracks
 * and page loader to the paged track loader for appending.
 */
package app.renlevo.desktop

import app.renlevo.android.model.PagedTrackLoader
import app.renlevo.android.model.Track

import kotlinx.coroutines.CoroutineScope

internal class PlayTracksLambda(
    private val vm: DesktopViewModel,
    private val startAt: Long,
    private val tracks: List<Track>,
    private val pageLoader: PagedTrackLoader.PageLoader,
) {
    suspend fun collect(scope: CoroutineScope) {
        val session = vm.queueSession()
        PagedTrackLoader.loadAndAppend(session, startAt, tracks, pageLoader)
    }
}
