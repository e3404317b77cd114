/*
 * Runs debounced server searches for one filter kind and publishes results and status through
 * state flows for a UI to collect. Each search call cancels the previous job. A blank query clears
 * all state; otherwise a coroutine waits 300 ms, queries the API, then sets the results, the error
 * flag and the searching flag. refresh replays the last trimmed query through search.
 */
package app.renlevo.desktop.data

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Album
import app.renlevo.android.model.Track
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Server-side search with debouncing.
 */
class SearchViewModel(
    private val scope: CoroutineScope,
    private val filter: SearchFilter,
    private val apiProvider: () -> SubsonicApi?,
    private val filterIdsProvider: () -> List<String>,
    private val pageSize: Int = 100
) {
    enum class SearchFilter { ALBUMS, SONGS }

    private val _tracks = MutableStateFlow<List<Track>>(emptyList())
    val tracks: StateFlow<List<Track>> = _tracks.asStateFlow()

    private val _albums = MutableStateFlow<List<Album>>(emptyList())
    val albums: StateFlow<List<Album>> = _albums.asStateFlow()

    private val _searching = MutableStateFlow(false)
    val searching: StateFlow<Boolean> = _searching.asStateFlow()
    private val _queryActive = MutableStateFlow(false)
    val queryActive: StateFlow<Boolean> = _queryActive.asStateFlow()
    /** True when the current query produced no results object (no API
     *  available or a failed request) — distinct from "no matches".
     *  Reset on every fresh `search()` call. */
    private val _hasError = MutableStateFlow(false)
    val hasError: StateFlow<Boolean> = _hasError.asStateFlow()
    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    private var searchJob: Job? = null
    private var lastQuery: String? = null

    fun search(query: String) {
        _query.value = query
        val trimmed = query.trim()
        // Cancelling first means typing drops any pending delay or request, so only the newest
        // query's results are published.
        searchJob?.cancel()

        if (trimmed.isEmpty()) {
            _queryActive.value = false
            _searching.value = false
            _hasError.value = false
            lastQuery = null
            _tracks.value = emptyList()
            _albums.value = emptyList()
            return
        }

        _queryActive.value = true
        _searching.value = true
        _hasError.value = false
        lastQuery = trimmed
        searchJob = scope.launch {
            delay(300) // debounce
            if (!isActive) return@launch

            val api = apiProvider()
            val results = if (api == null) {
                null
            } else {
                // Only one kind is requested, sized by pageSize, and the other counts are zero, so
                // ALBUMS asks for albums and SONGS for songs.
                try {
                    api.search(
                        query = trimmed,
                        artistCount = 0,
                        albumCount = if (filter == SearchFilter.ALBUMS) pageSize else 0,
                        songCount = if (filter == SearchFilter.SONGS) pageSize else 0,
                        musicFolderIds = filterIdsProvider(),
                    )
                } catch (e: CancellationException) {
                    // Rethrown so that a newer search cancelling this job is not counted as a
                    // failed request and reported as an error.
                    throw e
                } catch (e: Exception) {
                    null
                }
            }

            // If a newer search cancelled this job during the request, this check stops its stale
            // results from overwriting the newer state.
            if (!isActive) return@launch
            _hasError.value = results == null
            _tracks.value = results?.tracks.orEmpty()
            _albums.value = results?.albums.orEmpty()
            _searching.value = false
        }
    }

    fun refresh() {
        // Re-trigger the last-issued query, keeping the displayed query text.
        val q = _query.value
        // search stores the trimmed text in _query, so the previous text is put back afterwards; "
        // rock " is searched as "rock" but still shown as "  rock ".
        lastQuery?.let { search(it) }
        _query.value = q
    }

    private companion object
}
