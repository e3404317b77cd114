package app.renlevo.desktop.player

import app.renlevo.android.model.DelayedSelection
import app.renlevo.android.model.Track
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Plays a preview of the selected track on a second [PlaybackBackend] deck
 * ("preview deck"), driven by a [DelayedSelection].
 *
 * The end of a preview is detected by polling: every [pollMs] the live
 * preview deck's `isEnded`/`isStalled` is read on a dedicated single-thread
 * scheduler, which then signals the session's end callback.
 *
 * The signal is gated on `currentDeck === deck`: a poll for a deck that has
 * already been replaced by a newer preview is ignored.
 */
class SongPreviewer(
    private val openDeck: (Track, startMs: Long, localUrl: String?) -> PlaybackBackend?,
    private val isMainPlaying: () -> Boolean,
    private val pauseMain: () -> Unit,
    private val playMain: () -> Unit,
    private val localUrlFor: (Track) -> String? = { null },
    private val pollMs: Long = 250L,
) {
    constructor(player: PlayerController, localUrlFor: (Track) -> String?) : this(
        openDeck = { track, startMs, localUrl -> player.openStream(track, startMs, localUrl) },
        isMainPlaying = { player.state.value.isPlaying },
        pauseMain = { if (player.state.value.isPlaying) player.togglePlayback() },
        playMain = { if (!player.state.value.isPlaying) player.togglePlayback() },
        localUrlFor = localUrlFor,
    )

    private val session: DelayedSelection
    // A single thread runs delayed starts and polls one at a time. The daemon flag keeps it from
    // holding the JVM open.
    private val executor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "RenleVo-SongPreview").apply { isDaemon = true }
        }

    @Volatile
    private var currentTrack: Track? = null
    @Volatile
    private var currentDeck: PlaybackBackend? = null
    @Volatile
    private var pollTask: ScheduledFuture<*>? = null

    init {
        session = DelayedSelection(
            player = object : DelayedSelection.ScheduledPlayer {
                override fun playAfterDelay(trackId: String, startSeconds: Double, onEnd: () -> Unit) {
                    // With no track to open, the session is ended at once rather than left waiting
                    // for an end signal.
                    val track = currentTrack ?: run { onEnd(); return }
                    // Seconds become milliseconds, truncated: 12.5 s opens the deck at 12500 ms.
                    val deck = openDeck(track, (startSeconds * 1000).toLong(), localUrlFor(track))
                    // This is set before the poll is scheduled so that the poll's identity check
                    // sees this deck. A null result also replaces any older deck reference.
                    currentDeck = deck
                    if (deck == null) { onEnd(); return }
                    pollTask = executor.scheduleWithFixedDelay({
                        val current = currentDeck
                        // A poll left over from a replaced deck exits without signalling, so it
                        // cannot end the newer preview.
                        if (current !== deck) return@scheduleWithFixedDelay
                        // This fires on every poll while the deck stays ended or stalled, until
                        // stop() cancels the task.
                        if (current.isEnded || current.isStalled) onEnd()
                    }, pollMs, pollMs, TimeUnit.MILLISECONDS)
                }

                override fun stop() {
                    // cancel(false) does not interrupt a poll already running. Clearing
                    // currentDeck afterwards makes such a poll fail the identity check.
                    pollTask?.cancel(false)
                    pollTask = null
                    currentDeck?.release()
                    currentDeck = null
                }
            },
            timer = { delaySeconds, run ->
                val future = executor.schedule(
                    { run() },
                    (delaySeconds * 1000).toLong(),
                    TimeUnit.MILLISECONDS,
                );
                { future.cancel(false) }
            },
        )
    }

    fun updateTrack(track: Track) {
        // This must be set before select, because playAfterDelay reads currentTrack later on the
        // scheduler thread.
        currentTrack = track
        session.select(
            track.id,
            track.id,
            track.duration,
            isMainPlaying(),
            pauseMain,
            playMain,
        )
    }

    val sessionState: String? get() = session.pendingId

    companion object
}
