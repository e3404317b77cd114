/*
 * Defines three scroll speed levels, each with fixed durationMs, distance and windowMs values plus
 * a shared decay; INSTANT has no distance or window. fromName matches enum names only, ignoring
 * case and surrounding space, and falls back to FAST, including for null.
 */
package app.renlevo.android.model

/** 歌词滚动速度档位（默认 FAST）。 */
enum class ScrollSpeed {
    SMOOTH,
    FAST,
    INSTANT,
    ;

    val durationMs: Int
        get() = when (this) {
            SMOOTH -> 300
            FAST -> 160
            INSTANT -> 10
        }

    val distance: Float?
        get() = when (this) {
            SMOOTH -> 130.0f
            FAST -> 438.0f
            INSTANT -> null
        }

    val decay: Float
        get() = 0.85f

    val windowMs: Int?
        get() = when (this) {
            SMOOTH -> 550
            FAST -> 300
            INSTANT -> null
        }

    companion object {
        private val DEFAULT = FAST

        val default: ScrollSpeed get() = DEFAULT

        fun fromName(raw: String?): ScrollSpeed {
            val key = raw?.trim()
            return ScrollSpeed.entries.firstOrNull { it.name.equals(key, true) } ?: DEFAULT
        }

        /**
         * An instant request overrides whichever level was chosen.
         */
        fun resolve(
            speed: ScrollSpeed,
            instant: Boolean,
        ): ScrollSpeed = if (instant) INSTANT else speed
    }
}
