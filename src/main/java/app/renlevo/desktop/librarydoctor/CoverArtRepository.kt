package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.librarydoctor.CoverFinder
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.android.model.librarydoctor.LibraryDoctorOnlineCover
import app.renlevo.android.model.librarydoctor.ProbeResult
import app.renlevo.android.model.librarydoctor.RawResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the online-cover search state for the Library Doctor window.
 *
 * Results are kept per finding, keyed by finding id, together with the progress of an
 * all-albums search.
 */
class CoverArtRepository(
    /** The HTTP sender, or null when there is no connection. */
    private val fetch: () -> (suspend (String, String) -> RawResponse)?,
    /** Pause handed to the cover finder. */
    private val pause: suspend () -> Unit,
) {
    sealed class LookupState {
        /** A lookup is in flight for this finding. */
        data object Searching : LookupState()
        /** Cover Art Archive knows an album on these tracks. */
        data class Found(val cover: LibraryDoctorOnlineCover) : LookupState()
        /** No cover was found. */
        data object NotFound : LookupState()
        /** The lookup failed; [message] says why. */
        data class Failed(val message: String) : LookupState()
    }

    /** Progress of an all-albums online search. */
    data class AllProgress(val done: Int, val total: Int)

    private val _results = MutableStateFlow<Map<String, LookupState>>(emptyMap())
    /** Lookup state per finding id — what Library Doctor renders; absent until a search runs. */
    val results: StateFlow<Map<String, LookupState>> = _results.asStateFlow()

    /** Progress of the all-albums search, or null when none is running. */
    private val _progress = MutableStateFlow<AllProgress?>(null)
    val progress: StateFlow<AllProgress?> = _progress.asStateFlow()

    /** Replaces the progress. */
    fun setProgress(progress: AllProgress?) {
        _progress.value = progress
    }

    /** Forgets a finding's lookup state. */
    fun removeResult(finding: LibraryDoctorFinding) {
        _results.update { it.minus(finding.id) }
    }

    /**
     * Searches Cover Art Archive for the album on this finding's tracks, records the outcome
     * under the finding id, and returns it. The tagged tracks in [probes], sorted by path,
     * are handed to the cover finder. Returns [LookupState.Searching] when a lookup for the
     * finding is already in flight.
     */
    suspend fun fetchCover(finding: LibraryDoctorFinding, probes: Map<String, ProbeResult>): LookupState {
        // A second call while one is in flight returns at once without starting another search.
        if (_results.value[finding.id] == LookupState.Searching) return LookupState.Searching
        // Without a sender nothing is recorded, so any earlier state for the finding stays as it
        // was.
        val send = fetch() ?: return LookupState.Failed(failureMessage("no connection"))
        // Marked before the search starts so that overlapping calls hit the guard above.
        _results.update { it + (finding.id to LookupState.Searching) }
        // Failed probes contribute nothing. Sorting by path makes the finder see the same list
        // whatever the map's iteration order.
        val albumTracks = probes.values
            .mapNotNull { (it as? ProbeResult.Read)?.file }
            .sortedWith(compareBy { it.relativePath })
        val state = try {
            when (val result = CoverFinder.findCover(
                files = albumTracks,
                finding = finding,
                fetch = send,
                onRetry = pause,
            )) {
                is CoverFinder.FindResult.Found -> LookupState.Found(result.cover)
                CoverFinder.FindResult.NotFound -> LookupState.NotFound
                is CoverFinder.FindResult.Failed -> LookupState.Failed(failureMessage(result.message))
            }
        } catch (cancelled: CancellationException) {
            // Cancelled mid-search: drop the in-flight state so the finding can be searched again.
            _results.update { it - finding.id }
            // Rethrown so cancellation still reaches the caller. No outcome is recorded for the
            // finding.
            throw cancelled
        }
        // Replaces the Searching marker, so after a normal return the map holds Found, NotFound or
        // Failed for this finding.
        _results.update { it + (finding.id to state) }
        return state
    }

    companion object {
        /**
         * Also used when there is no connection, giving "coverartarchive.org did not answer: no
         * connection".
         */
        fun failureMessage(message: String): String =
            "coverartarchive.org did not answer: $message"
    }
}
