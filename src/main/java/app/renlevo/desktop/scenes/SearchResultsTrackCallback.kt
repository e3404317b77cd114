/*
 * Callback that calls onDone, then action with the stored index and the results' tracks;
 * results.tracks is read each time it is invoked, not at construction.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.Track

private class SearchResultsTrackCallback(
    private val onDone: () -> Unit,
    private val action: (Int, List<Track>) -> Unit,
    private val index: Int,
    private val results: SearchResults,
) : () -> Unit {
    override fun invoke() = runCallbacks()

    private fun runCallbacks() {
        onDone()
        action(index, results.tracks)
    }
}
