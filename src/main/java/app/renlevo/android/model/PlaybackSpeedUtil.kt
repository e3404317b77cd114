/*
 * Speed arithmetic shared by the player. Each helper first clamps its input through sanitizeSpeed
 * to 0.5–2.0, and a non-finite value becomes 1.0. It then rounds, formats or scales values and
 * durations by the clamped factor. It also picks the speed-mode note and decides when a speed
 * badge applies.
 */
package app.renlevo.android.model

import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToLong

object PlaybackSpeedUtil {

    fun sanitizeSpeed(speed: Double): Double {
        if (!speed.isFinite()) {
            return 1.0
        }
        return speed.coerceIn(0.5, 2.0)
    }

    fun roundSpeed(speed: Double): Double {
        val clamped = sanitizeSpeed(speed)
        // Speeds within 0.03 of normal snap to 1.0, e.g. 0.98 → 1.0. Others round to two decimals,
        // e.g. 1.234 → 1.23, while 1.05 stays 1.05.
        if (abs(clamped - 1.0) < 0.03) {
            return 1.0
        }
        return clamped.times(100.0).roundToLong() / 100.0
    }

    fun isNormalSpeed(speed: Double): Boolean {
        // This is a tolerance check rather than equality, so tiny floating-point drift still
        // counts as normal.
        return abs(speed - 1.0) < 0.001
    }

    fun formatSpeed(speed: Double): String {
        val clamped = sanitizeSpeed(speed)
        // Locale.ROOT keeps a dot as the decimal separator whatever the device locale, e.g. 1.5 →
        // "1.50×".
        return String.format(Locale.ROOT, "%.2f×", clamped)
    }

    fun withSpeedLabel(label: String, speed: Double): String = "$label · ${formatSpeed(speed)}"

    fun speedModeFor(isDeviceOnlySync: Boolean, shouldSlowDownSpeakers: Boolean): SpeedMode? =
        when {
            // Device-only sync takes precedence over the speaker note when both flags are set.
            isDeviceOnlySync -> SpeedMode.THIS_DEVICE_ONLY
            shouldSlowDownSpeakers -> SpeedMode.SPEAKERS_NORMAL
            else -> null
        }

    fun speedFor(actualSpeed: Double, keepPitch: Boolean, isDeviceOnlySync: Boolean): Double {
        // Either flag forces the factor to 1.0, whatever the actual speed.
        if (keepPitch || isDeviceOnlySync) return 1.0
        return sanitizeSpeed(actualSpeed)
    }

    fun scaleValue(value: Double, speed: Double): Double {
        val clamped = sanitizeSpeed(speed)
        if (isNormalSpeed(clamped)) return value
        return value * clamped
    }

    fun scaleDuration(durationMs: Long, speed: Double): Long {
        val clamped = sanitizeSpeed(speed)
        if (isNormalSpeed(clamped)) return durationMs
        // The product is truncated toward zero, e.g. 1000 ms at 1.5 → 1500, and 1001 ms at 0.75 →
        // 750.
        return (durationMs * clamped).toLong()
    }

    fun scaleNoSlowdown(value: Double, speed: Double): Double {
        val clamped = sanitizeSpeed(speed)
        // Speeds below 1.0 count as 1.0, so the value is never shrunk: at 0.5 it is unchanged, and
        // at 1.5 it is multiplied by 1.5.
        val exempt = max(clamped, 1.0)
        return value * exempt
    }

    fun atLeastOne(speed: Double): Double {
        val clamped = sanitizeSpeed(speed)
        return max(clamped, 1.0)
    }

    fun sanitizeSpeedOrDefault(speed: Double?): Double = sanitizeSpeed(speed ?: 1.0)

    fun keepPitchOrDefault(keepPitch: Boolean?): Boolean = keepPitch ?: true

    fun needsSpeedBadge(speed: Double, keepPitch: Boolean): Boolean {
        // The badge appears only when pitch is not kept and the clamped speed differs from 1.0.
        return !keepPitch && !isNormalSpeed(sanitizeSpeed(speed))
    }

    enum class SpeedMode(val description: String) {
        SPEAKERS_NORMAL("Speakers play at normal speed."),
        THIS_DEVICE_ONLY("Changes the speed on this device only.");
    }
}
