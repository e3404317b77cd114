package app.renlevo.desktop.tui

import app.renlevo.android.model.Album
import app.renlevo.android.model.Track
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Caches detail loads (a playlist's tracks, an artist's page) the first time each one
 * is requested, and keeps those results around.
 *
 * Loads always run off [scope], never inline: an uncached key returns
 * [LoadState.Loading] at once and fills in on its own. A failed load is cached as
 * [LoadState.Failed] rather than retried.
 */
class LoadStateCache(private val scope: CoroutineScope) {

    /** The outcome of one cached load. */
    sealed interface LoadState {
        data object Loading : LoadState
        data class Failed(val message: String) : LoadState
        data class Tracks(val tracks: List<Track>) : LoadState
        data class Albums(val albums: List<Album>) : LoadState
        data class ArtistPage(val albums: List<Album>, val songs: List<Track>) : LoadState
    }

    /**
     * Concurrent map because launched loads write results while callers may read at the same time.
     */
    private val states = ConcurrentHashMap<String, LoadState>()

    /** Returns the cached playlist tracks, loading them on [scope] the first time. */
    fun loadTracks(key: String, load: suspend () -> List<Track>): LoadState =
        loadOnce(key) { LoadState.Tracks(load()) }

    /** Returns the cached artist page (albums + songs), loading it on [scope] the first time. */
    fun loadArtistPage(key: String, load: suspend () -> LoadState.ArtistPage): LoadState =
        loadOnce(key) { load() }

    /** Forgets one entry. */
    fun evict(key: String) {
        // The next request for this key starts a fresh load.
        states.remove(key)
    }

    /** Forgets everything. */
    fun clear() = states.clear()

    private fun loadOnce(key: String, load: suspend () -> LoadState): LoadState {
        // Any cached state, Failed included, is returned as is; only evict or clear lets a key
        // load again.
        states[key]?.let { return it }
        // putIfAbsent so a fast second caller never launches a duplicate load.
        if (states.putIfAbsent(key, LoadState.Loading) != null) return LoadState.Loading
        // The result replaces the Loading placeholder, and callers see it on their next request
        // since nothing is notified.
        scope.launch {
            states[key] = try {
                load()
            } catch (e: Throwable) {
                // Keep the reason rather than retrying.
                LoadState.Failed(e.message ?: "Could not load this.")
            }
        }
        return LoadState.Loading
    }
}
