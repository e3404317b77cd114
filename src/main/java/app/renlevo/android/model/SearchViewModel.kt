/*
 * Runs a debounced song search: each query change cancels the pending job, waits debounceMs, then
 * calls search and writes either the songs or a failure flag into one StateFlow. Blank queries
 * reset the state at once without searching.
 */
package app.renlevo.android.model

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Debounced song search driving a [StateFlow] of [State]. Any error from
 * `search` clears the results and sets `failed`. */
class SearchViewModel(
    private val scope: CoroutineScope,
    private val debounceMs: Long = 300,
    private val search: suspend (String) -> List<Track>,
) {
    data class State(
        val query: String = "",
        val songs: List<Track> = emptyList(),
        val isSearching: Boolean = false,
        val failed: Boolean = false,
    ) {
        val hasQuery: Boolean
            get() = query.isNotBlank()
    }

    private val _state = MutableStateFlow(State())
    val stateFlow: StateFlow<State> = _state.asStateFlow()

    private var searchJob: Job? = null

    fun onQueryChanged(newQuery: String) {
        // Cancelling first means only the latest query's results reach the state.
        searchJob?.cancel()
        if (newQuery.isBlank()) {
            // Replacing the whole State drops the old songs and flags.
            _state.value = State(query = newQuery)
            return
        }
        // The old songs stay visible while the new search runs.
        _state.update { it.copy(query = newQuery, isSearching = true, failed = false) }
        searchJob = scope.launch {
            delay(debounceMs) // debounce
            try {
                // The query is trimmed only for the search; the state keeps it untrimmed.
                val found = search(newQuery.trim())
                _state.update { it.copy(songs = found, isSearching = false, failed = false) }
            } catch (e: CancellationException) {
                // Rethrowing keeps a cancelled job from being reported as a failure.
                throw e // let cancellation propagate
            } catch (e: Exception) {
                _state.update { it.copy(songs = emptyList(), isSearching = false, failed = true) }
            }
        }
    }

    /**
     * Reruns the current query, or resets the state if it is blank.
     */
    fun refresh() = onQueryChanged(_state.value.query)

    private companion object
}
