package app.renlevo.desktop.player

import app.renlevo.android.model.AccountObserver
import app.renlevo.android.model.AccountSession
import app.renlevo.android.model.Album
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.CancellationException

/**
 * Random Album Radio for the desktop player.
 *
 * While on, keeps the desktop player fed with *fresh* random albums:
 * whenever no tracks remain ahead of the player, [refillIfNeeded]
 * fetches a random album and hands its tracks to [playAlbum].
 *
 * Turning off stops auto-refill immediately: it does not touch the
 * current queue or playback (which simply play out normally).
 *
 * Every refill is tied to the account session it started under (an
 * injectable [accountProvider]): switching accounts mid-session
 * stops the mode rather than mixing albums from the old library into
 * the new one. The mode also stops if the user empties the queue.
 *
 * Single-flight: a check landing mid-refill counts the
 * not-yet-appended tracks as still missing, which without the
 * `refilling` flag would stack a second fetch on top of the one
 * already in flight.
 */
class RandomAlbumRadio(
    private val scope: CoroutineScope,
    /** Injectable fetch seam: a batch of random albums. */
    private val fetchRandomAlbums: suspend () -> List<Album>,
    /** Injectable fetch seam: an album's tracks by album id. */
    private val fetchTracks: suspend (String) -> List<Track>,
    /** Injectable play seam. Receives the whole fetched album. */
    private val playAlbum: (List<Track>) -> Unit,
    /** Injectable seam: tracks remaining ahead of the player, read
     * live at every check. */
    private val remainingCount: () -> Int,
    /** Injectable seam: whether the user's play queue is now empty.
     * An emptied queue stops the mode. Observation-only (never
     * mutates the queue). Defaults to "never empty". */
    private val queueIsEmpty: () -> Boolean = { false },
    /** The account identity a refill session is bound to. */
    private val accountProvider: () -> String? = AccountObserver.currentAccountProvider()
) {
    companion object

    private val activeState = MutableStateFlow(false)

    /**
     * Whether the mode is currently on, for the UI to observe. Reads
     * on once a refill has played an album.
     */
    val activeFlow: StateFlow<Boolean> = activeState.asStateFlow()

    // Single-flight refill latch (cleared when the fetch/play
    // resolves): a check that observes no remaining tracks *while a
    // refill is in flight* must not start a second one off the same
    // low reading.
    private var refilling = false

    private var fillJob: Job? = null

    /** Album picked by the last refill, skipped by the next one when
     * the pick allows it. */
    private var lastAlbumId: String? = null

    /** Bound at activation: account switches under an active
     * session must end it (see the class kdoc). */
    private var session: AccountSession? = null

    /**
     * Turn the mode on: drops any refill in flight, binds a new
     * session to the current account and starts the first refill.
     */
    fun start() {
        // Cancel before rebinding so an older refill can't play an album into the new session.
        fillJob?.cancel()
        refilling = false
        // A new session may pick any album, including the one the previous session played last.
        lastAlbumId = null
        // Bound before the refill launches: the job checks this session once its fetch resumes.
        session = AccountSession(accountProvider)
        startRefill(clearOnEmpty = true)
    }

    /**
     * Turn the mode off. Does not touch the current queue or playback
     * (which simply plays out normally) -- only the auto-refill stops.
     */
    fun stop() {
        // Cleared first, so checks arriving during teardown return at once.
        activeState.value = false
        // A refill still in flight then fails its session check on resume and plays nothing.
        session = null
        fillJob?.cancel()
        fillJob = null
        refilling = false
    }

    /**
     * Check the auto-refill against the current queue and start a
     * refill once no tracks remain. A no-op while off.
     */
    fun refillIfNeeded() {
        if (!activeState.value) return
        // Account changed under the session: the session is dead.
        if (session?.isCurrent() != true) {
            System.err.println(
                "RenleVo: Random Album Radio stopped: the account " +
                    "it started under is gone"
            )
            stop()
            return
        }
        // Placed after the session check, so an account switch still stops the mode mid-refill.
        if (refilling) return
        // The user emptied the queue: leave the mode.
        if (queueIsEmpty()) {
            stop()
            return
        }
        // A negative count also refills.
        if (remainingCount() <= 0) startRefill(clearOnEmpty = false)
    }

    private fun startRefill(clearOnEmpty: Boolean) {
        refilling = true
        fillJob = scope.launch {
            try {
                val tracks = findPlayableTracks()
                // The fetch suspends: the account can change under
                // it. Check before playing.
                if (session?.isCurrent() != true) {
                    stop()
                    return@launch
                }
                if (tracks == null) {
                    // Dead end after every attempt: on a fresh start
                    // the mode reads off.
                    if (clearOnEmpty) activeState.value = false
                    return@launch
                }
                // A cancel landing after the fetch drops its result instead of playing it.
                if (!isActive) return@launch
                playAlbum(tracks)
                // Set only after a play, so the UI reads on once an album is actually handed over.
                activeState.value = true
            } finally {
                // Runs on a thrown play too, so the latch never stays set after the job ends. A
                // cancelled job leaves it alone: its canceller already cleared it, and it may now
                // belong to a newer refill.
                if (isActive) refilling = false
            }
        }
    }

    /**
     * Pick a random album and its playable tracks. Up to 4 batches of
     * random albums; every album of a batch gets its track list read
     * until one has tracks. Returns null when nothing playable came
     * back, so the caller can surface the dead end.
     */
    private suspend fun findPlayableTracks(): List<Track>? {
        // Worst case: 4 album fetches plus one track fetch per candidate in each batch.
        repeat(4) {
            val picks = fetchSafely { fetchRandomAlbums() }
            if (picks.isEmpty()) return@repeat
            // Skip the album the last refill played, falling back to
            // the full pick when that leaves nothing.
            val candidates = picks.filter { it.id != lastAlbumId }.ifEmpty { picks }
            for (album in candidates.shuffled()) {
                val tracks = fetchSafely { fetchTracks(album.id) }
                if (tracks.isNotEmpty()) {
                    // Recorded only for an album that yielded tracks.
                    lastAlbumId = album.id
                    return tracks
                }
            }
        }
        return null
    }

    /**
     * Coroutine-safe fetch: a thrown fetch is collapsed to empty
     * rather than propagating. A genuine cancellation is rethrown so
     * the structured-concurrency contract isn't broken.
     */
    private suspend fun <T> fetchSafely(fetch: suspend () -> List<T>): List<T> =
        try {
            fetch()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
}
