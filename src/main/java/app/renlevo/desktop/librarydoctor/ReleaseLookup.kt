package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.android.model.librarydoctor.LibraryDoctorPlanner
import app.renlevo.android.model.librarydoctor.LibraryDoctorRelease
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

/**
 * Turns a finding into the releases a fix could load tags from: one lookup for each of the finding's first
 * names, plus a search on the finding's name for each credited artist. State is kept per finding, so one
 * row's release list does not show up on another.
 */
class ReleaseLookup(
    // Asked again on every search; a null service means there is nothing to search with.
    private val lookup: () -> ReleaseService?,
) {
    sealed class SearchState {
        data object Searching : SearchState()

        data class Failed(val message: String) : SearchState()

        data class Results(val releases: List<LibraryDoctorRelease>) : SearchState()
    }

    private val mutableState = MutableStateFlow<Map<String, SearchState>>(emptyMap())
    val state: StateFlow<Map<String, SearchState>> = mutableState.asStateFlow()

    /** Forgets a result, so the next search for the finding asks again. */
    fun dismiss(finding: LibraryDoctorFinding) {
        mutableState.update { it - finding.id }
    }

    suspend fun search(finding: LibraryDoctorFinding) {
        // A search already running for this finding is not started a second time.
        if (mutableState.value[finding.id] == SearchState.Searching) return
        // With no service, the finding's state is left as it was.
        val service = lookup() ?: return
        mutableState.update { it + (finding.id to SearchState.Searching) }
        val candidates = mutableListOf<LibraryDoctorRelease>()
        // One name can look up nothing while another finds the release we want, so each gets its own lookup.
        LibraryDoctorPlanner.collectArtistIds(finding).take(3).forEach { name ->
            try {
                candidates += service.lookupRelease(name)
            } catch (e: CancellationException) {
                // Cancellation must propagate; the catch below would otherwise swallow it.
                mutableState.update { current -> current - finding.id }
                throw e
            } catch (e: Exception) {
                // A failed lookup leaves the remaining names to find the release.
            }
        }
        val state =
            try {
                for (artist in LibraryDoctorPlanner.splitArtists(finding.artist)) {
                    // At most five results per artist.
                    val releases = service.searchReleases(album = finding.name, artist = artist, limit = 5)
                    // A release already collected, from a lookup or an earlier artist, is kept
                    // only once by id.
                    releases.forEach { release ->
                        if (candidates.none { it.id == release.id }) candidates += release
                    }
                    // The first artist whose search finds anything is enough.
                    if (releases.isNotEmpty()) break
                }
                // An empty list here means nothing was found, which is not a failure.
                SearchState.Results(candidates)
            } catch (e: CancellationException) {
                // Drops the Searching entry, or the guard above would skip every later search for
                // this finding.
                mutableState.update { current -> current - finding.id }
                throw e
            } catch (e: Exception) {
                // Releases already found are still shown; only an empty list counts as a failure.
                if (candidates.isEmpty()) {
                    // An exception without a message shows its class name instead.
                    SearchState.Failed("musicbrainz.org did not answer: ${e.message ?: e.javaClass.simpleName}")
                } else {
                    SearchState.Results(candidates)
                }
            }
        mutableState.update { it + (finding.id to state) }
    }
}
