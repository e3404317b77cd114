package app.renlevo.desktop.librarydoctor

import app.renlevo.android.api.librarydoctor.LibraryFixResult
import app.renlevo.android.api.librarydoctor.LyricsFixFinder
import app.renlevo.android.api.librarydoctor.LyricsMatch
import app.renlevo.android.api.librarydoctor.LyricsPoller
import app.renlevo.android.api.librarydoctor.TrackSource
import app.renlevo.android.model.FlagSource
import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.LyricsCacheHolder
import app.renlevo.android.model.LyricsFlag

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The desktop library doctor: resolves flagged tracks against the files in the
 * local music folder and, once a fix is accepted, polls the served lyrics to
 * confirm it.
 */
class LibraryDoctor(
    private val scope: CoroutineScope,
    private val source: () -> TrackSource?,
    /** Fetches the currently-served lyrics for a track; handed to the verifier. */
    private val served: suspend (String) -> Lyrics?,
    /**
     * Called with the track id after a verified fix so downloaded lyrics can be
     * refreshed; does nothing by default.
     */
    private val refreshDownloadedLyrics: (String) -> Unit = {},
    private val verifier: (suspend (String) -> Lyrics?) -> LyricsPoller = { LyricsPoller(it) },
) {
    sealed class State {
        data object Finding : State()

        /**
         * A line of text shown against the track; [warning] marks it as a problem
         * rather than a neutral note.
         */
        data class Message(val text: String, val warning: Boolean) : State()

        data object Verifying : State()
    }

    // Keyed by track id. A track with no entry has no status to show.
    private val _statuses = MutableStateFlow<Map<String, State>>(emptyMap())
    val statuses: StateFlow<Map<String, State>> = _statuses.asStateFlow()

    /**
     * One-shot messages to surface to the user, as opposed to the per-card
     * [statuses].
     */
    private val _errorMessages = MutableStateFlow<String?>(null)
    val errorMessages: StateFlow<String?> = _errorMessages.asStateFlow()

    /**
     * The cached flags, read from [LyricsCacheHolder] and refreshed whenever
     * [FlagSource] reports a change.
     */
    private val _flags = MutableStateFlow(LyricsCacheHolder.current?.all().orEmpty())
    val flags: StateFlow<List<LyricsFlag>> = _flags.asStateFlow()

    init {
        // Every change re-reads the whole flag list from the cache rather than applying a delta.
        FlagSource.registerChangeListener {
            _flags.value = LyricsCacheHolder.current?.all().orEmpty()
        }
    }

    // True while any track is in Finding. Verifying and Message entries are ignored.
    val isBusy: Boolean get() = _statuses.value.values.any { it == State.Finding }

    fun clearStatus(trackId: String) {
        _statuses.update { it - trackId }
    }

    fun dismiss(trackId: String) {
        clearStatus(trackId)
        LyricsCacheHolder.current?.remove(trackId)
    }

    /**
     * Resolves the flagged track's local file and returns a match for review,
     * without submitting anything. Returns null while busy or on failure; a
     * failure records a [State.Message] against the track.
     */
    suspend fun verify(flag: LyricsFlag, libraryRoot: LibraryRootState): LyricsMatch? {
        // Only one resolve runs at a time across all tracks. A track in Verifying does not count
        // as busy, so a new verify can start while polls are still running.
        if (isBusy) return null
        // Drop the previous one-shot message so it is not shown against this new attempt.
        _errorMessages.value = null
        val trackId = flag.trackId
        val root = libraryRoot.getRootDirectory() ?: run {
            _statuses.update {
                it + (trackId to State.Message(
                    "The music folder could not be opened. Connect the disk or share that holds it, or choose it again.",
                    warning = true,
                ))
            }
            return null
        }
        val trackSource = source() ?: run {
            _statuses.update { it + (trackId to State.Message("Not signed in to a server.", warning = true)) }
            return null
        }
        // Mark the track busy while its file is resolved.
        _statuses.update { it + (trackId to State.Finding) }
        val result = try {
            // File resolution reads the music folder, so it runs off the caller's dispatcher.
            withContext(Dispatchers.IO) {
                LyricsFixFinder(trackSource = trackSource, fileSource = LibraryFileReader(root)).resolve(trackId)
            }
        } catch (e: CancellationException) {
            _statuses.update { it - trackId }
            throw e
        } catch (e: Exception) {
            _statuses.update { it + (trackId to State.Message(LibraryScanner.messageFor(e), warning = true)) }
            return null
        }
        return when (result) {
            is LibraryFixResult.Ready -> {
                // Clear the busy state; the match goes back to the caller for review.
                _statuses.update { it - trackId }
                result.fix
            }

            else -> {
                // Any result other than Ready is shown as a neutral note rather than a warning,
                // and no match is returned.
                _statuses.update { it + (trackId to State.Message(LyricsFixTexts.describeFlagState(result), warning = false)) }
                null
            }
        }
    }

    /**
     * After the user accepts a match, mark the track as verifying and start
     * polling the served lyrics to confirm the fix by watching the content
     * change. [trackId] keys the poll and is the id the served lyrics are read
     * by. [title] names the song in the message shown once the fix is confirmed,
     * and [baseline] is the served lyrics read before the submit.
     */
    fun startVerification(
        trackId: String,
        title: String,
        baseline: String,
    ) {
        _statuses.update { it + (trackId to State.Verifying) }
        scope.launch {
            // The poll runs in the supplied scope, so cancelling that scope stops it and leaves
            // the track in Verifying.
            val result = verifier(served).pollForLyrics(trackId, baseline)
            if (LyricsPoller.isFixed(result)) {
                // Verified: drop the flag, announce the fix, refresh any
                // downloaded copy and clear the track's status.
                LyricsCacheHolder.current?.remove(trackId)
                _errorMessages.value = LyricsFixTexts.fixedMessage(title)
                refreshDownloadedLyrics(trackId)
                _statuses.update { it - trackId }
            } else {
                // A failed or unconfirmed poll replaces Verifying with a warning. The flag stays
                // cached, so the track can be retried.
                _statuses.update { it + (trackId to State.Message(LyricsFixTexts.describeFixStatus(result), warning = true)) }
            }
        }
    }

    companion object
}
