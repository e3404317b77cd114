/*
 * Runs the injected search on the trimmed text of queryState, then writes the outcome to
 * resultsState and sets searchingState to false.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.SearchResults
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

private class SearchQueryRunner(
    private val search: suspend (String) -> SearchResults,
    private val queryState: MutableState<String>,
    private val resultsState: MutableState<SearchResults?>,
    private val searchingState: MutableState<Boolean>,
) {
    /**
     * A CancellationException is rethrown before either state is written, so a cancelled run
     * leaves resultsState and searchingState unchanged.
     */
    suspend fun CoroutineScope.runSuspend() {
        // A failed search stores null results rather than propagating.
        val found = runCatching { search(queryState.value.trim()) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
        resultsState.value = found
        // Cleared only after results are stored.
        searchingState.value = false
    }
}
