package app.renlevo.desktop.player

import app.renlevo.android.model.AlbumNavigator
import app.renlevo.android.model.AlbumWithTracks
import app.renlevo.android.model.ArtistWithAlbums
import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.SessionTokenIssuer
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Looks up the album that follows the current one, loads it in the background
 * and appends its tracks to the queue.
 *
 * Nothing is appended when any of these hold:
 * - prefetching is not enabled or a load is already running
 * - the current queue is radio-seeded, repeating or shuffled
 * - the current track no longer belongs to the album the load started from
 * - the queue changed under us (its version moved)
 * - the pairing session the load was issued in is no longer valid
 *
 * @param scope drives the background fetch
 * @param isEnabled reads whether prefetching is allowed right now
 * @param stateProvider reads the current snapshot
 * @param versionProvider reads the queue-mutation counter
 * @param trackPredicate true iff [albumLoader] can actually return the track with the given id
 * @param albumLoader fetches a missing album's tracks by id
 * @param artistLoader fetches an artist's album list by id
 * @param queueConsumer appends the fetched album onto the player queue
 * @param pairingProvider stamps each prefetch with the pairing session it was issued in,
 *   so a result computed across a pair/unpair is discarded instead of running on
 */
class AlbumPrefetcher(
    private val scope: CoroutineScope,
    private val isEnabled: () -> Boolean,
    private val stateProvider: () -> DesktopPlaybackState,
    private val versionProvider: () -> Int,
    private val trackPredicate: (String) -> Boolean,
    private val albumLoader: suspend (String) -> AlbumWithTracks?,
    private val artistLoader: suspend (String) -> ArtistWithAlbums?,
    private val queueConsumer: (List<Track>) -> Unit,
    private val pairingProvider: SessionTokenIssuer = SessionTokenIssuer.default,
) {
    private val queuedAlbumIds: MutableSet<String> = linkedSetOf()
    private var lastAlbumId: String? = null
    @Volatile private var running = false
    /**
     * Starts at Int.MIN_VALUE so the first call normally sees a different counter and resets the
     * tracking state.
     */
    private var lastVersion = Int.MIN_VALUE

    /**
     * Appends the next album when it can be resolved and nothing interferes.
     * @return true when a continuation was started
     */
    @Synchronized
    fun prefetchNext(): Boolean {
        val version = versionProvider()
        if (version != lastVersion) {
            // The queue changed: forget which albums were already appended.
            lastVersion = version
            queuedAlbumIds.clear()
            lastAlbumId = null
        }
        val nextAlbumId = findNextAlbumId() ?: return false
        // Set while holding the monitor, so a concurrent call sees it in findNextAlbumId and
        // starts no second load.
        running = true
        // Recorded before the load finishes, so a failed or dropped load for this id is not
        // retried until the queue version changes.
        lastAlbumId = nextAlbumId
        // Issued before launching; a pair or unpair during the load makes isValid fail and the
        // result is discarded.
        val session = pairingProvider.issueToken()
        scope.launch {
            try {
                // A null result ends the coroutine with nothing appended; finally still clears
                // running.
                val (albumId, tracks) = AlbumNavigator.fetchNextAlbum(
                    currentAlbumId = nextAlbumId,
                    fetchAlbum = albumLoader,
                    fetchArtist = artistLoader,
                ) ?: return@launch
                if (!pairingProvider.isValid(session)) {
                    System.err.println("RenleVo: next-album continuation dropped: the pairing or the queue changed while it was out")
                    return@launch
                }
                // Re-check everything before mutating the queue: the loads are async
                // and things may have changed while they were out.
                val state = stateProvider()
                val stillValid = isEnabled() &&
                    !state.hasRadio &&
                    state.repeatMode == RepeatMode.OFF &&
                    !state.isShuffleEnabled &&
                    state.currentTrack?.albumId == nextAlbumId &&
                    versionProvider() == version
                if (!stillValid) return@launch
                // The coroutine runs outside the monitor held by prefetchNext, so this set is
                // guarded again; later calls pass it to getSortedAlbumIdAt.
                synchronized(this@AlbumPrefetcher) { queuedAlbumIds += albumId }
                queueConsumer(tracks)
            } finally {
                // Runs on every exit, including exceptions and early returns, so later calls are
                // not blocked forever.
                running = false
            }
        }
        // True means a load was launched, not that tracks were appended.
        return true
    }

    private fun findNextAlbumId(): String? {
        if (!isEnabled() || running) return null
        val state = stateProvider()
        // Shuffle is passed on in the navigator's flag that ends a continuation, and checked again
        // after the load.
        if (state.hasRadio || state.repeatMode != RepeatMode.OFF) return null
        val nextAlbumId = AlbumNavigator.getAlbumIdToContinue(
            currentQueue = state.queue,
            currentIndex = state.index,
            isRadioPlayback = state.isShuffleEnabled,
            recentlyQueuedUnplayed = queuedAlbumIds,
            isPlayed = ::isTrackAccepted,
        ) ?: return null
        // Never fetch the same album twice in a row.
        return nextAlbumId.takeIf { it != lastAlbumId }
    }

    /**
     * Whether [albumLoader] can return the track; delegates to [trackPredicate].
     */
    private fun isTrackAccepted(track: Track): Boolean = trackPredicate(track.id)
}
