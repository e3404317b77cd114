package app.renlevo.android.model

/** The three shuffle states the shuffle button cycles through. */
enum class ShuffleMode {
    OFF,
    SHUFFLE,
    SMART;

    val isOn: Boolean get() = this != OFF

    /**
     * Advance to the next mode. Tapping moves OFF -> SHUFFLE -> SMART -> OFF. When SMART is not
     * allowed, the cycle skips it: SHUFFLE goes straight back to OFF.
     */
    fun cycle(smartAllowed: Boolean): ShuffleMode = when (this) {
        OFF -> SHUFFLE
        // A mode already at SMART still cycles to OFF when smartAllowed is false.
        SHUFFLE -> if (smartAllowed) SMART else OFF
        SMART -> OFF
    }

    companion object {
        /**
         * Map persisted flags to a ShuffleMode. SMART only counts when shuffle is enabled AND the
         * smart flag is set; otherwise the flags map to OFF (not enabled) or SHUFFLE (enabled,
         * smart false).
         */
        fun fromFlags(enabled: Boolean, smart: Boolean): ShuffleMode = when {
            // The smart flag is ignored while disabled: (false, true) gives OFF.
            !enabled -> OFF
            smart -> SMART
            else -> SHUFFLE
        }
    }
}
