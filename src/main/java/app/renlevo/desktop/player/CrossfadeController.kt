package app.renlevo.desktop.player

import app.renlevo.android.model.CrossfadeInput
import app.renlevo.android.model.CrossfadePlanner
import app.renlevo.android.model.CrossfadePolicy
import app.renlevo.android.model.CrossfadeSettings
import app.renlevo.android.model.CrossfadeTiming
import app.renlevo.android.model.PlaybackSpeedUtil
import app.renlevo.desktop.player.PlaybackBackend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Desktop crossfade controller: opens the upcoming track on a separate
 * deck, aligns it with the main playback, makes the deck audible while
 * the main output is muted, advances the queue and fades the two.
 */
class DesktopCrossfade(
    private val scope: CoroutineScope,
    private val stateProvider: () -> Tick?,
    private val openDeck: (sourceUri: String, seekMs: Long, volume: Float) -> PlaybackBackend?,
    private val advance: () -> Unit,
    private val setMainVolume: (Float) -> Unit,
    private val holdTailSource: (String?) -> Unit,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    /** Live playback speed; wall-clock deltas are scaled by it before
     * they are compared with media positions. */
    private val speed: () -> Double = { 1.0 },
    /** Receives the crossfade progress messages. */
    private val outputEvent: (String) -> Unit = { },
) {

    /** Snapshot of the playback state read on every tick. */
    data class Tick(
        val settings: CrossfadeSettings,
        val directPlayback: Boolean,
        val trackId: String?,
        val index: Int,
        val hasNextTrack: Boolean,
        val durationMs: Long,
        val positionMs: Long,
        val isPlaying: Boolean,
        val isLiveStream: Boolean,
        val isRepeatOne: Boolean,
        /** Source of the upcoming track, or null when none is available. */
        val tailSourceUri: String?,
        val userVolume: Float,
        val isRecoveringStall: Boolean,
        val sleepAtTrackEndArmed: Boolean,
        val trackTitle: String?,
        val isShuffled: Boolean,
        val outgoingAlbumPosition: CrossfadePolicy.AlbumPosition?,
        val incomingAlbumPosition: CrossfadePolicy.AlbumPosition?,
        val gaplessEnabled: Boolean,
    )

    /** True once the decks have been swapped and the fade is running. */
    val isCrossfading: Boolean get() = crossfading
    /** True while the fade is running or a deck is being armed. */
    val isActive: Boolean get() = crossfading || fromDeck != null

    private val CROSSFADE_TICK_MS = 10L
    private val CROSSFADE_POLL_MS = 20L

    private var crossfading = false
    private var fromDeck: PlaybackBackend? = null
    private var toDeck: PlaybackBackend? = null
    private var alignJob: Job? = null
    private var fadeJob: Job? = null
    private var lastKey: String? = null
    private var lastWarnKey: String? = null
    private var lastTrackId: String? = null
    private var crossfadeStartMs: Long = 0L
    private var outgoingTrackId: String? = null
    /** The user volume the fade scales against; default 1.0. */
    private var volume: Float = 1.0f
    /** Set when the fade ran to completion. */
    private var finished = false

    private fun scaleByRate(ms: Long): Long =
        PlaybackSpeedUtil.scaleDuration(ms, speed())

    /**
     * One monitor tick: ends a running crossfade when playback stopped,
     * went live or changed track; otherwise decides whether to start one.
     */
    fun monitorCrossfadeStart() {
        val tick = stateProvider() ?: return
        if (isActive) {
            // While fading, the track is checked against the id read right after advance(); while
            // a deck is being armed, it is checked against the track playing when arming began.
            val trackChanged = if (crossfading)
                tick.trackId != outgoingTrackId else tick.trackId != lastTrackId
            // For two seconds after the swap, a tick that reports playback stopped does not end
            // the fade; a live stream or a track change still ends it.
            val recentlyStarted = crossfading &&
                nowMs() - crossfadeStartMs < 2000L
            if ((!tick.isPlaying && !recentlyStarted) ||
                tick.isLiveStream ||
                trackChanged
            ) {
                // The main volume is restored only after a swap, since only the swap mutes it.
                endCrossfade(shouldRestore = crossfading)
            }
            return
        }
        if (!tick.settings.enabled) return
        val trackId = tick.trackId ?: return
        // One attempt per queue index and track: alreadyTried blocks a retry, and the same track
        // at another index counts as new.
        val key = "${tick.index}|$trackId"
        val input = CrossfadeInput(
            enabled = true,
            directPlayback = tick.directPlayback,
            crossfadeSeconds = tick.settings.seconds,
            trackDurationMs = tick.durationMs,
            positionMs = tick.positionMs,
            hasNextTrack = tick.hasNextTrack,
            nextItemResident = tick.hasNextTrack,
            isRepeatOne = tick.isRepeatOne,
            isLiveStream = tick.isLiveStream,
            outgoingHasLocalCopy = tick.tailSourceUri != null,
            isPlaying = tick.isPlaying,
            alreadyRunningOrAttempted = lastKey == key,
            isRecoveringStall = tick.isRecoveringStall,
            sleepAtTrackEndArmed = tick.sleepAtTrackEndArmed,
            handoffLeadMs = 1100L,
            isShuffled = tick.isShuffled,
            outgoingAlbumPosition = tick.outgoingAlbumPosition,
            incomingAlbumPosition = tick.incomingAlbumPosition,
            gaplessEnabled = tick.gaplessEnabled,
        )
        val skipReason = CrossfadePolicy.resolveSkipReason(input)
        if (skipReason != null) {
            // A skip is logged once per key, and only when the position is inside the crossfade
            // window.
            if (CrossfadePolicy.isInCrossfadeWindow(input, skipReason) &&
                lastWarnKey != key
            ) {
                lastWarnKey = key
                // Skips are reported once per track on stderr.
                System.err.println(CrossfadePolicy.formatSkipLog(
                    input,
                    skipReason,
                    tick.trackTitle ?: trackId,
                ))
            }
            return
        }
        val tailUri = tick.tailSourceUri ?: return
        // Set before the deck opens, so a failed openDeck is not retried for this key.
        lastKey = key
        beginCrossfade(
            url = tailUri,
            tick = tick,
            crossfadeSeconds =
                CrossfadeSettings.sanitizeSeconds(tick.settings.seconds),
        )
    }

    /** Sets the user volume the fade scales against, clamped to 0..1. */
    fun setVolume(newVolume: Float) {
        // Values outside 0..1 are clamped, for example 1.4 becomes 1.0.
        volume = newVolume.coerceIn(0f, 1f)
    }

    /** Stops any crossfade; the main volume is restored if the fade was running. */
    fun cancelCrossfade() = endCrossfade(shouldRestore = crossfading)

    /**
     * Opens the incoming deck and launches the poll → align → swap chain.
     */
    private fun beginCrossfade(url: String, tick: Tick, crossfadeSeconds: Float) {
        lastTrackId = tick.trackId
        volume = tick.userVolume
        // The deck opens muted at the main position; on null nothing is armed and this key is not
        // retried.
        val deck = openDeck(url, tick.positionMs, 0f) ?: return
        fromDeck = deck
        // The tail source stays held until endCrossfade passes null.
        holdTailSource(url)
        val startMs = nowMs()
        val deadlineMs = startMs +
            CrossfadeTiming.computeTotalMs(crossfadeSeconds)
        // Example: a 5 s fade, a duration of 200000 and a position of 195000 leave 5000 ms, which
        // is within 5100, so nearEnd is true.
        val nearEnd = tick.durationMs - tick.positionMs <=
            (crossfadeSeconds * 1000f).toLong() + 100L

        alignJob = scope.launch {
            // Wait for the deck to finish loading.
            while (true) {
                // Another crossfade or endCrossfade replaced this deck, so the loop stops without
                // touching shared state.
                if (fromDeck != deck) return@launch
                if (deck.isEnded) { endCrossfade(false); return@launch }
                if (deck.isReady) break
                // Loading must finish at least one second before the deadline, or the attempt is
                // abandoned.
                if (nowMs() + 1000L > deadlineMs) {
                    endCrossfade(false)
                    return@launch
                }
                delay(CROSSFADE_POLL_MS)
            }
            val readyMs = nowMs()
            // When alignDeck returns null it has already ended the crossfade.
            val m = alignDeck(deck, tick.positionMs, startMs) ?: return@launch
            val alignedMs = nowMs()

            // Wait until the deck plays past the aligned target, then swap.
            while (true) {
                if (fromDeck != deck) return@launch
                if (deck.isEnded) { endCrossfade(false); return@launch }
                val deckPos = deck.startOffset
                // startOffset is read as the deck position; a negative value or one past the seek
                // target counts as out of window.
                val startOffsetOutOfWindow =
                    deck.isReady && (deckPos < 0L || deckPos > m.deckTarget)
                val insideSwapStartWindow =
                    CrossfadeTiming.isStartAllowed(nowMs() - readyMs, nearEnd)
                if (CrossfadeTiming.isCrossfadeActive(
                        enabled = startOffsetOutOfWindow,
                    ) && insideSwapStartWindow
                ) {
                    swapDecks(deck, m, crossfadeSeconds)
                    return@launch
                }
                if (CrossfadeTiming.isPreloadEligible(
                        alreadyQueued = startOffsetOutOfWindow,
                        remainingMs = nowMs() - alignedMs,
                    ) || nowMs() > deadlineMs
                ) {
                    endCrossfade(false)
                    return@launch
                }
                delay(CROSSFADE_POLL_MS)
            }
        }
    }

    private data class Alignment(
        val deckTarget: Long,
        val mainPositionMs: Long,
        val atMs: Long,
    )

    /**
     * Re-checks the main playback and seeks the deck to the target
     * position; returns null and ends the crossfade if the main
     * playback stopped, changed track or jumped.
     */
    private fun alignDeck(
        deck: PlaybackBackend, mainPositionMs: Long, startMs: Long
    ): Alignment? {
        /**
         * A stale deck is no longer in fromDeck, so endCrossfade would not release it; it is
         * released here.
         */
        if (fromDeck != deck) { deck.release(); return null }
        val tick = stateProvider()
        // Main position expected now if playback ran on undisturbed.
        val expected =
            mainPositionMs + scaleByRate(nowMs() - startMs)
        if (tick == null || !tick.isPlaying || tick.isLiveStream ||
            tick.trackId != lastTrackId || !tick.hasNextTrack ||
            abs(tick.positionMs - expected) >= 1000L
        ) {
            endCrossfade(shouldRestore = false)
            return null
        }
        val delayMs =
            CrossfadeTiming.computeDelayMs(tick.positionMs, speed())
        deck.seekTo(delayMs)
        return Alignment(
            deckTarget = delayMs,
            mainPositionMs = tick.positionMs,
            atMs = nowMs(),
        )
    }

    private fun swapDecks(
        deck: PlaybackBackend,
        m: Alignment,
        crossfadeSeconds: Float,
    ) {
        if (fromDeck != deck) { deck.release(); return }
        val tick = stateProvider()
        val expected =
            m.mainPositionMs + scaleByRate(nowMs() - m.atMs)
        if (tick == null || !tick.isPlaying || tick.isLiveStream ||
            tick.trackId != lastTrackId || !tick.hasNextTrack ||
            abs(tick.positionMs - expected) >= 1000L
        ) {
            endCrossfade(shouldRestore = false)
            return
        }

        // The deck goes to full user volume before the main output is muted.
        deck.setVolume(CrossfadePolicy.clampedProduct(
            first = volume,
            second = 1f,
            third = 1f))
        setMainVolume(0f)
        crossfading = true
        // Moving the deck to toDeck before advance() means the monitor treats the run as a fade,
        // and endCrossfade releases the deck exactly once.
        fromDeck = null
        toDeck = deck
        outputEvent("crossfade-swap engine volume 0, deck audible")
        advance()
        // Read after advance(), so this is the incoming track's id; any later change of track ends
        // the fade.
        outgoingTrackId = stateProvider()?.trackId
        crossfadeStartMs = nowMs()
        val readMsAtSwap = nowMs()

        // The deck's own clock is preferred; otherwise it is computed
        // from the alignment.
        val deckClockFilePos: Long? = deck.startOffset.takeIf { it >= 0L }
        val deckClock = deckClockFilePos ?: (m.deckTarget +
            scaleByRate(readMsAtSwap - m.atMs))
        val deckClockFileLen: Long? = deck.endOffset.takeIf { it > 0L }
        val incomingFileLen = deckClockFileLen ?: tick.durationMs
        val plan = CrossfadePlanner.plan(
            incomingClockPos = deckClock / 1000.0,
            incomingFileLen = if (incomingFileLen > 0L) incomingFileLen / 1000.0 else Double.NaN,
            crossfadeSeconds = crossfadeSeconds,
        )
        outputEvent(
            "crossfade-clocks deckPos=${deck.startOffset} " +
                "deckLen=${deck.endOffset} deckClock=$deckClock"
        )
        beginFade(deck, plan, readMsAtSwap)
    }

    private fun beginFade(deck: PlaybackBackend, plan: CrossfadePlanner.Plan, startMs: Long) {
        outputEvent(
            "crossfade-fade-start hold=${"%.2f".format(plan.holdSeconds)}" +
                " dur=${"%.2f".format(plan.fadeSeconds)}"
        )
        fadeJob = scope.launch {
            delay(CROSSFADE_TICK_MS)
            while (true) {
                if (toDeck != deck) return@launch
                // Elapsed wall time is scaled by the live speed, so the fade follows media time.
                val elapsedSec = PlaybackSpeedUtil.scaleValue(
                    (nowMs() - startMs).toDouble() / 1000.0,
                    speed(),
                )
                val (deckGain, mainGain) = CrossfadePlanner.gainsAt(plan, elapsedSec)
                deck.setVolume(
                    CrossfadePolicy.clampedProduct(volume, 1f, deckGain)
                )
                // The main output's gain is scaled by the user volume.
                setMainVolume(volume * mainGain)
                if (CrossfadePlanner.isComplete(plan, elapsedSec)) {
                    // A cancel may have replaced the deck during this tick, so ownership is
                    // checked again before finishing.
                    if (toDeck == deck) {
                        // Set before endCrossfade so the outcome reads "finished".
                        finished = true
                        endCrossfade(shouldRestore = true)
                    }
                    return@launch
                }
                delay(CROSSFADE_TICK_MS)
            }
        }
    }

    /** Tears down both decks and jobs and reports the outcome. */
    private fun endCrossfade(shouldRestore: Boolean) {
        // The outcome is computed before the flags below are reset.
        val outcome = when {
            finished -> "finished"
            crossfading -> "cancelled-mid-fade"
            fromDeck != null -> "abandoned-before-fade"
            else -> null
        }
        finished = false
        alignJob?.cancel(); alignJob = null
        fadeJob?.cancel(); fadeJob = null
        fromDeck?.release(); fromDeck = null
        toDeck?.release(); toDeck = null
        holdTailSource(null)
        if (shouldRestore) setMainVolume(volume)
        crossfading = false
        lastTrackId = null
        outgoingTrackId = null
        if (outcome != null) {
            outputEvent("crossfade-end outcome=$outcome restored=$shouldRestore")
        }
    }

}
