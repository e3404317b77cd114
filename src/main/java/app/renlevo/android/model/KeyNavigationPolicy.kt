package app.renlevo.android.model

import kotlin.math.ceil
import kotlin.math.floor

/**
 * Key/button navigation policy.
 *
 * Focus movement stays with widgets that consume a direction; keys they leave
 * unconsumed become media actions:
 * - Up/Down adjust volume.
 * - Left/Right seek in-stream when seeking is enabled.
 */
object KeyNavigationPolicy {
    /**
     * OUTLINE_OR_GRID consumes every direction, so for live streams actionFor always returns null.
     */
    fun controlFor(isLive: Boolean): ControlType =
        if (isLive) ControlType.OUTLINE_OR_GRID else ControlType.NONE

    /**
     * Whether in-stream seek (Left/Right) can act right now: there are tracks
     * and the stream is not live.
     */
    fun isSeekEnabled(hasTracks: Boolean, isLive: Boolean): Boolean =
        hasTracks && !isLive

    fun consumesKey(direction: Direction, control: ControlType): Boolean =
        when (control) {
            ControlType.TEXT_ENTRY,
            ControlType.OUTLINE_OR_GRID,
            ControlType.ADJUSTABLE_CONTROL,
            -> true
            // A vertical list keeps Up/Down for focus, while Left/Right fall through to seek.
            ControlType.VERTICAL_LIST -> direction == Direction.UP || direction == Direction.DOWN
            ControlType.NONE -> false
        }

    /**
     * The media action for a direction key the focused control does not consume:
     * Up/Down map to volume, Left/Right to seek only when [seekEnabled].
     */
    fun actionFor(
        direction: Direction,
        control: ControlType,
        seekEnabled: Boolean,
    ): MediaKeyAction? {
        // A consumed key yields no media action, even when seek is enabled.
        if (consumesKey(direction, control)) return null
        return when (direction) {
            Direction.LEFT -> if (seekEnabled) MediaKeyAction.SEEK_BACKWARD else null
            Direction.RIGHT -> if (seekEnabled) MediaKeyAction.SEEK_FORWARD else null
            Direction.UP -> MediaKeyAction.VOLUME_UP
            Direction.DOWN -> MediaKeyAction.VOLUME_DOWN
        }
    }

    /**
     * Volume has no time step. passesDebounce relies on this null to tell volume from seek.
     */
    fun stepMillis(action: MediaKeyAction): Long? =
        when (action) {
            MediaKeyAction.SEEK_BACKWARD -> -10_000L
            MediaKeyAction.SEEK_FORWARD -> 10_000L
            MediaKeyAction.VOLUME_UP, MediaKeyAction.VOLUME_DOWN -> null
        }

    /**
     * Next volume level (0..1) after one key step from [current]. Each press advances one
     * whole step and lands exactly on the grid (floor/ceil +1/-1); seek actions
     * ([MediaKeyAction.SEEK_FORWARD] / [MediaKeyAction.SEEK_BACKWARD]) return the
     * clamped level unchanged.
     */
    fun adjustedLevel(current: Float, action: MediaKeyAction): Float {
        // NaN/Infinity fail the finite test and collapse to the max level, so NaN never
        // reaches coerceIn or the quantization below.
        val level = if (current.isFinite()) current.coerceIn(0f, 1f) else 1f
        // Quantize against a 16-step volume grid.
        val intervalSize = 1f / 16
        // Example: 0.5 gives raw 8. Up gives floor(8.016)+1 = 9, which is 0.5625. Down gives
        // ceil(7.984)-1 = 7, which is 0.4375.
        val raw = level / intervalSize
        // The tolerance absorbs float error near a grid point. A raw 7.99 steps up to 9, not back
        // to 8.
        val clamp = 0.016f
        val stepped = when (action) {
            // An off-grid level snaps to the grid: 0.53 (raw 8.48) goes up to 9/16 and down to
            // 8/16.
            MediaKeyAction.VOLUME_UP -> floor(raw + clamp) + 1f
            MediaKeyAction.VOLUME_DOWN -> ceil(raw - clamp) - 1f
            MediaKeyAction.SEEK_FORWARD, MediaKeyAction.SEEK_BACKWARD -> return level
        }
        // At 1.0, Up gives 17, clamped back to 16. At 0, Down gives -1, clamped to 0.
        return stepped.coerceIn(0f, 16f) / 16f
    }

    /**
     * Debounce window for held Left/Right seek. Within this many ms of the last acted-on
     * seek, further key repeats are suppressed.
     */
    private const val SEEK_REPEAT_DEBOUNCE_MILLIS = 400L

    /**
     * Coalesce rapid seek events. Returns false only when [isKeyRepeat], [action] is a
     * seek, and the last acted-on seek was less than [SEEK_REPEAT_DEBOUNCE_MILLIS] ago;
     * volume always passes.
     */
    fun passesDebounce(
        action: MediaKeyAction,
        isKeyRepeat: Boolean,
        lastSeekActiveMillis: Long?,
        nowElapsedRealtimeMillis: Long,
    ): Boolean {
        if (!isKeyRepeat || stepMillis(action) == null) return true
        // With no earlier seek, a repeat passes.
        val last = lastSeekActiveMillis ?: return true
        // Example: last 1000 and now 1399 gives false, while 1400 passes. Both times must come
        // from the same clock.
        return (nowElapsedRealtimeMillis - last) >= SEEK_REPEAT_DEBOUNCE_MILLIS
    }
}
