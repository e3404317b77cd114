package app.renlevo.android.model

import kotlin.math.sin

/**
 * Pause/resume fade: a short fade-OUT that ends in an engine pause, then on resume a fade-IN
 * from silence to full volume.
 *
 * Driven by elapsed wall-clock time via [advance]. Pure state machine. A fade-in first waits
 * out a fixed 4 s warm-up unless the caller asks to skip it.
 */
class FadeController {
    enum class FadeState { IDLE, FADING_OUT, FADING_IN, SILENT_HOLD }

    enum class FadeEvent { NONE, PAUSE_ENGINE_NOW, REACHED_FULL }

    var state: FadeState = FadeState.IDLE
        private set
    private var fadeLevel: Double = 1.0
    private var silentHoldElapsed: Double = 0.0

    /** Current envelope gain in `0.0...1.0`. Always 1 while IDLE. */
    val volume: Float
        get() =
            when (state) {
                FadeState.IDLE -> 1f
                FadeState.SILENT_HOLD -> 0f
                // fadeLevel is linear progress; the sine curve shapes it, e.g. 0.5 gives about
                // 0.707.
                FadeState.FADING_OUT, FadeState.FADING_IN -> easeInCurve(fadeLevel).toFloat()
            }

    val isFading: Boolean
        get() = state == FadeState.FADING_OUT || state == FadeState.FADING_IN

    /** Start (or reverse into) a fade-out. */
    fun startFadeOut() {
        when (state) {
            FadeState.IDLE -> {
                fadeLevel = 1.0
                state = FadeState.FADING_OUT
            }
            // Already on the way to silence — keep the progress (no audible jump).
            FadeState.SILENT_HOLD, FadeState.FADING_OUT -> Unit
            // Pause pressed mid fade-in: keep the current level and reverse immediately.
            FadeState.FADING_IN -> state = FadeState.FADING_OUT
        }
        silentHoldElapsed = 0.0
    }

    /** Start (or reverse into) a fade-in. */
    fun startFadeIn() {
        when (state) {
            FadeState.IDLE, FadeState.SILENT_HOLD -> {
                fadeLevel = 0.0
                state = FadeState.FADING_IN
            }
            // resume; reverse from the current level
            FadeState.FADING_OUT -> state = FadeState.FADING_IN
            FadeState.FADING_IN -> Unit
        }
        silentHoldElapsed = 0.0
    }

    /**
     * Advance by [elapsedSeconds] wall-clock time at [duration] per full 0↔1 sweep. While
     * FADING_IN, the 4 s warm-up is waited out first unless [skipWarmUp] is set.
     * Returns [FadeEvent.PAUSE_ENGINE_NOW] once the fade-out lands on silence (the caller must
     * pause immediately), [FadeEvent.REACHED_FULL] once the fade-in completes.
     */
    fun advance(
        elapsedSeconds: Double,
        duration: Double,
        skipWarmUp: Boolean,
    ): FadeEvent {
        // Negative or non-finite elapsed time counts as zero, so a clock jump never moves the
        // level backwards or turns it into NaN.
        val dt = if (elapsedSeconds.isFinite()) maxOf(elapsedSeconds, 0.0) else 0.0
        // At the 0.5 s default, a 16 ms tick moves the level by 0.032.
        val d = FadeDurations.clampDuration(duration)
        return when (state) {
            FadeState.IDLE, FadeState.SILENT_HOLD -> FadeEvent.NONE

            FadeState.FADING_OUT -> {
                fadeLevel -= dt / d
                // Tolerance lets floating-point residue from repeated subtraction still land on
                // silence instead of needing one more tick.
                if (fadeLevel <= 0.000000001) {
                    fadeLevel = 0.0
                    state = FadeState.SILENT_HOLD
                    FadeEvent.PAUSE_ENGINE_NOW
                } else {
                    FadeEvent.NONE
                }
            }

            FadeState.FADING_IN -> {
                // The tick that crosses 4 s only adds to the counter and its excess time is not
                // applied, so the level starts rising on the next tick. skipWarmUp is read on
                // every tick.
                if (skipWarmUp || silentHoldElapsed >= 4.0) {
                    fadeLevel += dt / d
                    if (fadeLevel >= 0.999999999) {
                        fadeLevel = 1.0
                        // Finishing in IDLE pins volume at 1 regardless of fadeLevel.
                        state = FadeState.IDLE
                        FadeEvent.REACHED_FULL
                    } else {
                        FadeEvent.NONE
                    }
                } else {
                    silentHoldElapsed += dt
                    FadeEvent.NONE
                }
            }
        }
    }

    /** Finish any fade IMMEDIATELY: fade-out pauses + latches SILENT_HOLD, fade-in snaps to full.
     *  IDLE / SILENT_HOLD are untouched. */
    fun complete(): FadeEvent =
        when (state) {
            FadeState.IDLE, FadeState.SILENT_HOLD -> FadeEvent.NONE
            FadeState.FADING_OUT -> {
                fadeLevel = 0.0
                state = FadeState.SILENT_HOLD
                FadeEvent.PAUSE_ENGINE_NOW
            }
            FadeState.FADING_IN -> {
                fadeLevel = 1.0
                state = FadeState.IDLE
                FadeEvent.REACHED_FULL
            }
        }

    /** Latch any running fade to silence (SILENT_HOLD). A fade-out still returns
     *  PAUSE_ENGINE_NOW for the caller to act on; a fade-in returns NONE. */
    fun holdSilent(): FadeEvent =
        when (state) {
            FadeState.IDLE, FadeState.SILENT_HOLD -> FadeEvent.NONE
            FadeState.FADING_OUT -> {
                fadeLevel = 0.0
                state = FadeState.SILENT_HOLD
                FadeEvent.PAUSE_ENGINE_NOW
            }
            FadeState.FADING_IN -> {
                fadeLevel = 0.0
                state = FadeState.SILENT_HOLD
                FadeEvent.NONE
            }
        }

    /** Un-fade: SILENT_HOLD jumps straight to full level, a running fade-out turns into a
     *  fade-in. */
    fun wake() {
        when (state) {
            FadeState.IDLE, FadeState.FADING_IN -> Unit
            FadeState.SILENT_HOLD -> {
                // Volume jumps from 0 straight to 1 with no fade.
                fadeLevel = 1.0
                state = FadeState.IDLE
            }
            FadeState.FADING_OUT -> {
                // Reverses from the current level and restarts the warm-up count.
                state = FadeState.FADING_IN
                silentHoldElapsed = 0.0
            }
        }
    }

    companion object {
        /** The fade curve `sin(progress · π/2)`, mapping 0…1 to 0…1.
         *  Out-of-range progress is clamped. */
        fun easeInCurve(progress: Double): Double {
            val clamped = progress.coerceIn(0.0, 1.0)
            return sin(clamped * (Math.PI / 2.0))
        }
    }
}
