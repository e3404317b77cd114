package app.renlevo.android.model

import kotlin.math.abs

/** Pure decision logic for the end-of-file watchdog, kept in :model so it is tested in isolation. */
object PlaybackEvents {
    /** The smallest of the given end points that is greater than zero, or null. */
    fun minPositive(durationMs: Long?, forwardEndMs: Long?, serverDurationMs: Long?): Long? =
        listOfNotNull(durationMs, forwardEndMs, serverDurationMs).filter { it > 0 }.minOrNull()

    /** Everything the end-of-file check needs to know about the session's current item. */
    data class ItemTiming(
        val durationMs: Long?,
        val loadedEndMs: Long?,
        val isLocalFile: Boolean,
        val forwardEndMs: Long? = null,
    )

    /** Carries what the check needs between calls. */
    class PlaybackEventSink {
        // Items are compared with equals, so a new but equal item object does not restart the
        // timer.
        private var lastItem: Any? = null
        // -1 marks the state where no position has been recorded.
        private var lastPosition: Long = -1L
        private var firstSeenAt: Long? = null

        fun reset() {
            lastItem = null
            lastPosition = -1L
            firstSeenAt = null
        }

        /**
         * Reports an end once the same item has stayed at the same position near its end for
         * three seconds.
         *
         * @param item the current media item, compared by equality.
         * @return the end time in ms when a stuck end is detected; `null` otherwise.
         */
        fun onTimeUpdate(isPlaying: Boolean, item: Any?, position: Long, latestTk: ItemTiming, dm: Long?, now: Long): Long? {
            if (!isPlaying || item == null) {
                reset()
                return null
            }
            val targetEnd = minPositive(latestTk.durationMs, latestTk.forwardEndMs, dm)
            // Any failing condition resets the state, so the three seconds must be spent
            // continuously near the end.
            if (targetEnd == null || !isNearEnd(position, targetEnd) || !hasReachedEnd(latestTk, targetEnd)) {
                reset()
                return null
            }
            val component = firstSeenAt
            // A different item, or a movement of 50 ms or more, restarts the timer from now.
            if (component == null || lastItem != item || abs(position - lastPosition) >= 50) {
                lastItem = item
                lastPosition = position
                firstSeenAt = now
                return null
            }
            // For example, if the item was first seen at 10_000, the end is reported at 13_000.
            // The reset means one stall yields one report.
            if (now - component >= 3000) {
                reset()
                return targetEnd
            }
            return null
        }
    }

    fun isPastEnd(position: Long, itemTiming: ItemTiming, dm: Long?): Boolean {
        if (!itemTiming.isLocalFile) return false
        val valid = itemTiming.durationMs ?: return false
        if (valid <= 0) return false
        // For example, a duration of 180_000 and a dm of 181_000 trip only past 184_000. A null dm
        // counts as 0.
        return position > maxOf(valid, dm ?: 0L) + 3000
    }

    /**
     * A value of -1 in the message stands for an absent value.
     */
    fun pastEndMessage(trackId: String, position: Long, itemTiming: ItemTiming, dm: Long?): String =
        "[EOF_WATCHDOG] local file clock ran past the end with no end event: " +
            "track=$trackId itemPos=${position}ms itemDur=${itemTiming.durationMs ?: -1L}ms " +
            "server=${dm ?: -1L}ms endTime=${itemTiming.forwardEndMs ?: -1L}ms - advancing as a natural end"

    /**
     * For example, an end of 200_000 counts as near from 199_750 onwards.
     */
    fun isNearEnd(position: Long, end: Long): Boolean = position >= end - 250

    /** Is the data up to `end` available: always for a local file, otherwise once loaded that far. */
    fun hasReachedEnd(itemTiming: ItemTiming, end: Long): Boolean = when {
        // A local file is treated as fully available, so loadedEndMs is ignored.
        itemTiming.isLocalFile -> true
        else -> itemTiming.loadedEndMs != null && itemTiming.loadedEndMs >= end - 250
    }

    /**
     * Dividing by 1000.0 keeps the fraction, so 3200 ms prints as 3.2s.
     */
    fun noEndMessage(trackId: String, frozenMs: Long, position: Long, end: Long, itemTiming: ItemTiming): String =
        "[EOF_WATCHDOG] no end event after ${frozenMs / 1000.0}s at the end: " +
            "track=$trackId itemPos=${position}ms end=${end}ms itemDur=${itemTiming.durationMs ?: -1L}ms " +
            "loadedEnd=${itemTiming.loadedEndMs ?: -1L}ms file=${itemTiming.isLocalFile} - advancing as a natural end"
}
