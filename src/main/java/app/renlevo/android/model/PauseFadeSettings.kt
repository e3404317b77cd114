package app.renlevo.android.model

/**
 * Value-type settings for the pause/resume fade. Constructing clamps [durationSeconds] to
 * 0.2 … 2.0 seconds — you can't hold an out-of-range value.
 */
class PauseFadeSettings(isEnabled: Boolean, durationSeconds: Double) {
    companion object {
        /** Off, with the default duration. */
        val default = PauseFadeSettings(isEnabled = false, durationSeconds = 0.5)
    }

    val isEnabled: Boolean = isEnabled
    /**
     * Equality and hashing see the clamped value, so durations 5.0 and 2.0 give equal settings.
     */
    val durationSeconds: Double = FadeDurations.clampDuration(durationSeconds)

    override fun equals(other: Any?): Boolean {
        // After clamping, durationSeconds is never NaN or -0.0, so == and hashCode agree.
        return other is PauseFadeSettings &&
            other.isEnabled == isEnabled &&
            other.durationSeconds == durationSeconds
    }

    override fun hashCode(): Int {
        var result = isEnabled.hashCode()
        result = 31 * result + durationSeconds.hashCode()
        return result
    }

    override fun toString(): String {
        return "PauseFadeSettings(isEnabled=$isEnabled, duration=$durationSeconds)"
    }
}
