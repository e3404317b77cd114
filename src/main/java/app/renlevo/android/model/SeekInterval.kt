package app.renlevo.android.model

/**
 * Represents the skip interval used for seeking forward and backward.
 */
enum class SeekInterval(val seconds: Int) {
    OFF(0), TEN(10), FIFTEEN(15), THIRTY(30);

    val isEnabled: Boolean get() = this != OFF

    companion object {
        /**
         * fromSeconds returns the first match in this list, so each seconds value must stay unique
         * across constants.
         */
        val allValues: List<SeekInterval> = listOf(OFF, TEN, FIFTEEN, THIRTY)

        fun label(interval: SeekInterval): String = when (interval) {
            OFF -> "Off"
            TEN -> "10 seconds"
            FIFTEEN -> "15 seconds"
            THIRTY -> "30 seconds"
        }

        /**
         * Any unlisted value, such as 20 or a negative number, falls back to OFF, which disables
         * seeking rather than failing.
         */
        fun fromSeconds(seconds: Int): SeekInterval =
            allValues.firstOrNull { it.seconds == seconds } ?: OFF

        /**
         * Whether a skip/replay can run right now. The interval must be enabled;
         * an empty [playQueueProtocolHrefs] allows it, otherwise
         * [inFlightProtocolHrefs] must be non-empty and fully contained in it.
         */
        fun canSkip(
            interval: SeekInterval,
            playQueueProtocolHrefs: Set<String>,
            inFlightProtocolHrefs: Set<String>,
        ): Boolean {
            if (!interval.isEnabled) return false
            if (playQueueProtocolHrefs.isEmpty()) return true
            // This check is needed because containsAll on an empty set is always true, so an empty
            // in-flight set would otherwise pass.
            if (inFlightProtocolHrefs.isEmpty()) return false
            return playQueueProtocolHrefs.containsAll(inFlightProtocolHrefs)
        }
    }
}
