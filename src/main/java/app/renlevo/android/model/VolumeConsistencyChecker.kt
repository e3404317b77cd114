package app.renlevo.android.model

import java.util.HashMap
import kotlin.ranges.coerceIn

/**
 * Pure volume consistency checker: compares the playback state with the
 * volume the engine should have and classifies the result.
 */
object VolumeConsistencyChecker {

    /**
     * Minimum volume that counts as audible; used by the
     * [ConsistencyResult.SilentHoldWhilePlaying] and
     * [ConsistencyResult.VolumeLeak] checks.
     */
    private const val INAUDIBLE_THRESHOLD = 0.01f

    /**
     * Engine volume at or below which the engine is treated as silent. Used
     * by the [ConsistencyResult.VolumeLeak] branch.
     */
    private const val AUDIBLE_THRESHOLD = 0.001f

    /**
     * Combine the user-chosen volume with the current fade gain, both
     * clamped to 0..1.
     */
    fun combineGain(userVolume: Float, fadeGain: Float): Float {
        val v = userVolume.coerceIn(0f, 1f)
        val g = fadeGain.coerceIn(0f, 1f)
        // E.g. user 0.8 with fade 0.5 gives 0.4; a user volume of 1.5 is treated as 1.
        return v * g
    }

    /**
     * Inputs to [evaluate].
     */
    data class State(
        val isPlaying: Boolean,
        val engineRunning: Boolean,
        val engineVolume: Float,
        val isMuted: Boolean,
        val userVolume: Float,
        val pauseFadeGain: Float,
        val pauseFadePhase: FadeController.FadeState,
        val crossfadeActive: Boolean,
        val debugMute: Boolean = false,
    )

    /**
     * Result of [evaluate]. `VolumeLeak` carries the expected volume.
     */
    sealed interface ConsistencyResult {
        data object Consistent : ConsistencyResult
        data class VolumeLeak(val expected: Float) : ConsistencyResult
        data object SilentHoldWhilePlaying : ConsistencyResult
        data object Muted : ConsistencyResult
    }

    /**
     * Classify the state. Anything but a playing, running engine is
     * [Consistent], and so is an active crossfade.
     */
    fun evaluate(
        state: State,
    ): ConsistencyResult {
        // A paused state or a stopped engine is never flagged, whatever the volumes.
        if (!state.isPlaying || !state.engineRunning) return ConsistencyResult.Consistent
        // The crossfade short-circuits before the fade-phase dispatch.
        if (state.crossfadeActive) return ConsistencyResult.Consistent
        return when (state.pauseFadePhase) {
            // Engine volume is not compared while a pause fade is moving.
            FadeController.FadeState.FADING_IN,
            FadeController.FadeState.FADING_OUT -> ConsistencyResult.Consistent
            // Engine volume is not checked here; the hold is flagged only when the user volume is
            // at least 0.01.
            FadeController.FadeState.SILENT_HOLD ->
                if (state.userVolume >= INAUDIBLE_THRESHOLD)
                    ConsistencyResult.SilentHoldWhilePlaying
                else
                    ConsistencyResult.Consistent
            FadeController.FadeState.IDLE -> {
                // With debugMute set, a muted state falls through to the leak check instead of
                // reporting Muted.
                if (state.isMuted && !state.debugMute) {
                    ConsistencyResult.Muted
                } else {
                    val expected = combineGain(state.userVolume, state.pauseFadeGain)
                    // E.g. user 0.5, gain 1 and engine 0 gives VolumeLeak(0.5). An engine louder
                    // than expected is never flagged.
                    if (expected >= INAUDIBLE_THRESHOLD && state.engineVolume <= AUDIBLE_THRESHOLD) {
                        ConsistencyResult.VolumeLeak(expected)
                    } else {
                        ConsistencyResult.Consistent
                    }
                }
            }
        }
    }

    /**
     * @return a short tag for the result; [Consistent] returns null.
     */
    fun describe(result: ConsistencyResult): String? = when (result) {
        ConsistencyResult.Consistent -> null
        is ConsistencyResult.VolumeLeak -> "volume-leak"
        ConsistencyResult.Muted -> "muted"
        ConsistencyResult.SilentHoldWhilePlaying -> "silent-hold-while-playing"
    }

    /**
     * Per-key event throttle: an event for a key passes unless the previous
     * one for the same key passed less than [intervalMs] before.
     */
    class EventThrottle(private val intervalMs: Long) {
        private val lastEmittedAt = HashMap<String, Long>()
        fun tryEmit(key: String, nowMs: Long): Boolean {
            val last = lastEmittedAt[key]
            // With an interval of 1000, events at 0, 500 and 1000 pass, block and pass; a gap
            // equal to the interval passes.
            if (last != null && nowMs - last < intervalMs) return false
            // Only passed events reset the window, so blocked events never extend it.
            lastEmittedAt[key] = nowMs
            return true
        }
    }
}
