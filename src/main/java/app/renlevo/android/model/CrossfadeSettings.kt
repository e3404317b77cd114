package app.renlevo.android.model

/**
 * The crossfade setting: on or off, and its length in whole seconds from 1 to 12 (5 by default),
 * as the "p.xfade" and "p.xfadeSec" settings keep them.
 */
data class CrossfadeSettings(
    val enabled: Boolean = false,
    val seconds: Float = DEFAULT_SECONDS,
) {
    /** [seconds] brought into the range a crossfade can use. */
    val safeSeconds: Float get() = safeSeconds(seconds)

    companion object {
        const val DEFAULT_SECONDS = 5f
        private const val MIN_SECONDS = 1f
        private const val MAX_SECONDS = 12f

        /** A length in the 1..12 s range; anything that is not a number is the default. */
        fun safeSeconds(seconds: Float): Float =
            if (seconds.isNaN()) DEFAULT_SECONDS else seconds.coerceIn(MIN_SECONDS, MAX_SECONDS)

        fun sanitizeSeconds(seconds: Float): Float = safeSeconds(seconds)

        /** The stored whole seconds as a length; a missing value is the default. */
        fun sanitizeSeconds(stored: Int?): Float = stored?.let { safeSeconds(it.toFloat()) } ?: DEFAULT_SECONDS

        /** The length as the whole seconds the settings store. */
        fun encodeSeconds(seconds: Float): Int = Math.round(safeSeconds(seconds))
    }
}
