/*
 * Turns tap bursts into playback actions. TapCounter groups taps that come within 400 ms of each
 * other. register returns the time the burst closes, and drain called at or after that time
 * returns the tap count. resolveAction maps that count through a GestureMapping, where an OFF
 * action yields null.
 */
package app.renlevo.android.model

object GestureMapper {
    enum class GestureAction(val raw: String) {
        NEXT("next"),
        PREVIOUS("previous"),
        FAVORITE("favorite"),
        OFF("off"),
        ;

        companion object {
            /**
             * A null or unknown raw string yields the default.
             */
            fun fromRaw(raw: String?, default: GestureAction): GestureAction =
                values().firstOrNull { it.raw == raw } ?: default
        }
    }

    data class GestureMapping(
        val doubleTap: GestureAction = NEXT,
        val tripleTap: GestureAction = FAVORITE,
    ) {
        /**
         * A mapping is inactive only when both actions are OFF.
         */
        val isActive: Boolean get() = doubleTap != GestureAction.OFF || tripleTap != GestureAction.OFF

        override fun toString(): String = "Mapping(double=$doubleTap, triple=$tripleTap)"
    }

    val NEXT = GestureAction.NEXT
    val FAVORITE = GestureAction.FAVORITE

    /** Three or more taps fall back to the double-tap action when the triple-tap one is off. */
    fun resolveAction(taps: Int, mapping: GestureMapping): GestureAction? = when {
        // Zero, negative and single-tap counts trigger nothing.
        taps <= 1 -> null
        taps == 2 -> mapping.doubleTap.takeIf { it != GestureAction.OFF }
        else ->
            mapping.tripleTap.takeIf { it != GestureAction.OFF }
                ?: mapping.doubleTap.takeIf { it != GestureAction.OFF }
    }

    class TapCounter {
        private var count = 0
        /**
         * Starting at Long.MIN_VALUE makes the first tap start a new count.
         */
        private var windowEndMillis = Long.MIN_VALUE

        /** Counts a tap; taps within 400 ms of the previous one belong to the same gesture. */
        fun register(atMillis: Long): Long {
            // For example, taps at 1000 and 1300: the first sets the end to 1400, the second
            // counts as 2 and moves the end to 1700.
            count = if (atMillis <= windowEndMillis) count + 1 else 1
            windowEndMillis = atMillis + 400
            return windowEndMillis
        }

        fun drain(atMillis: Long): Int {
            // Before the window ends, or with nothing counted, this returns 0. Otherwise it
            // returns the count and resets it, so a repeated drain yields 0.
            if (count == 0 || atMillis < windowEndMillis) return 0
            return count.also { count = 0 }
        }
    }
}
