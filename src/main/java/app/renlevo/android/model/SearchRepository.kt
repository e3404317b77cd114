/*
 * Runs a search against a primary source and falls back to a second one, tagging the result with
 * the source that answered. It also gates optional loads on a flag and classifies errors through
 * their cause chain.
 */
package app.renlevo.android.model

import java.io.InterruptedIOException
import java.util.concurrent.CancellationException

// Helpers for search with a Sonic-first fallback and for optional track loading.
object SearchRepository {
    enum class SearchSource { SONIC, STANDARD }

    data class SearchResult(
        val tracks: List<Track>,
        val source: SearchSource
    ) {
        override fun toString(): String = "Answer(tracks=$tracks, source=$source)"
    }

    suspend fun searchWithFallback(
        query: String?,
        fallbackQuery: String,
        enabled: Boolean,
        primary: suspend (String) -> List<Track>,
        fallback: suspend (String) -> List<Track>,
        shouldRethrow: (Throwable) -> Boolean
    ): SearchResult {
        // Primary runs only when enabled and the query is non-empty; otherwise the fallback is
        // used directly.
        if (enabled && !query.isNullOrEmpty()) {
            try {
                val primaryTracks = primary(query)
                if (primaryTracks.isNotEmpty()) {
                    return SearchResult(primaryTracks, SearchSource.SONIC)
                }
            } catch (e: CancellationException) {
                // Rethrown first so the generic catch never swallows coroutine cancellation.
                throw e
            } catch (e: Exception) {
                // Errors the predicate lets pass fall through to the fallback, as does an empty
                // primary result.
                if (shouldRethrow(e)) throw e
            }
        }
        return SearchResult(fallback(fallbackQuery), SearchSource.STANDARD)
    }

    suspend fun loadIfEnabled(
        enabled: Boolean,
        load: suspend () -> List<Track>
    ): List<Track> = if (enabled) load() else emptyList()

    fun isRecoverable(e: Throwable): Boolean {
        var cur: Throwable? = e
        var depth = 0
        // Checks at most eight links of the cause chain; an InterruptedIOException there makes the
        // error unrecoverable.
        while (cur != null && depth < 8) {
            when (cur) {
                is InterruptedIOException -> return false
                else -> cur = cur.cause
            }
            depth++
        }
        // The connectivity check gets the original exception, not the last cause visited.
        return AutoMixFiller.isConnectivityFailure(e)
    }
}
