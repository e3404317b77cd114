/*
 * Immutable speed and pitch preference that runs every change through PlaybackSpeedUtil. The
 * with-methods return the same instance when nothing changes, so an unchanged value stays the
 * identical object.
 */
package app.renlevo.android.model

data class PlaybackSpeedSetting(
    val speed: Double = 1.0,
    val keepPitch: Boolean = true,
) {
    val formattedSpeed: String
        get() = PlaybackSpeedUtil.formatSpeed(speed)

    val isNormalSpeed: Boolean
        get() = PlaybackSpeedUtil.isNormalSpeed(speed)

    fun withSpeed(value: Double): PlaybackSpeedSetting {
        // Rounding comes before the comparison, so asking for 1.02 on a 1.0 setting snaps to 1.0
        // and returns this.
        val newSpeed = PlaybackSpeedUtil.roundSpeed(value)
        if (newSpeed == speed) {
            return this
        }
        return copy(speed = newSpeed)
    }

    fun withKeepPitch(value: Boolean): PlaybackSpeedSetting {
        if (value == keepPitch) {
            return this
        }
        return copy(keepPitch = value)
    }

    fun resetSpeed(): PlaybackSpeedSetting = withSpeed(1.0)

    companion object {
        // A null speed becomes 1.0 and a null pitch flag becomes true. A given speed is clamped to
        // 0.5–2.0 but not rounded.
        fun create(speed: Double?, keepPitch: Boolean?): PlaybackSpeedSetting {
            return PlaybackSpeedSetting(
                speed = PlaybackSpeedUtil.sanitizeSpeedOrDefault(speed),
                keepPitch = PlaybackSpeedUtil.keepPitchOrDefault(keepPitch)
            )
        }
    }
}
