/*
 * Returns a new list of the tracks sorted with TitleComparator; the list given at construction is
 * unchanged, and ties keep their input order.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

class TrackSorter(
    private val tracks: List<Track>
) {
    suspend fun sortTracksByTitle(scope: CoroutineScope): List<Track> = tracks.sortedWith(TitleComparator())
}
