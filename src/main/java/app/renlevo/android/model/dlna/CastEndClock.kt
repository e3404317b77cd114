/*
 * Projects when a casting track will finish from one position reading taken while a new track is
 * armed. record stores that reading, settle turns it into an estimated wall-clock moment when that
 * track ended and the next began, and clear drops both. isEndReached uses whichever is present to
 * project the current track's end and reports true within five seconds of it. isStoppedAtEnd adds
 * the PLAYING-to-STOPPED check. Calls must follow record, then settle, for entryMs to be set.
 */
package app.renlevo.android.model.dlna

data class CastEndClock(
    private var reading: Reading? = null,
    private var entryMs: Long? = null
) {
    data class Reading(val elapsedSeconds: Double, val lengthSeconds: Double?, val atMs: Long)

    fun clear() {
        reading = null
        entryMs = null
    }

    /**
     * Ignored unless a new track is armed; a fresh reading discards any earlier settled entry
     * time.
     */
    fun record(elapsedSeconds: Double, newTrackArmed: Boolean, positionInfoLengthSeconds: Double?, mediaDurationSeconds: Double?, nowMs: Long) {
        if (!newTrackArmed) return
        reading = Reading(
            elapsedSeconds,
            firstPositive(positionInfoLengthSeconds, mediaDurationSeconds),
            nowMs
        )
        entryMs = null
    }

    fun settle(nowMs: Long) {
        val staleReading = reading
        val length = staleReading?.lengthSeconds
        entryMs = if (staleReading != null && length != null) {
            val remaining = maxOf(0.0, length - staleReading.elapsedSeconds)
            // Example: elapsed 10 s of 200 s read at 1000 ms gives 191000 ms, capped at nowMs so
            // the entry is never in the future.
            minOf(staleReading.atMs + (remaining * 1000).toLong(), nowMs)
        } else {
            null
        }
        reading = null
    }

    fun isEndReached(durationSeconds: Double?, nowMs: Long): Boolean {
        if (durationSeconds == null || durationSeconds <= 0) return false
        val observed = reading
        val entry = entryMs
        val trackEndMs = when {
            observed != null -> {
                // A reading under three seconds old never counts as an end.
                if (nowMs - observed.atMs <= 3000) return false
                observed.atMs + (maxOf(0.0, durationSeconds - observed.elapsedSeconds) * 1000).toLong()
            }
            entry != null -> entry + (durationSeconds * 1000).toLong()
            else -> return false
        }
        // Example: entry 0 and duration 180 s give an end at 180000 ms, so true from 175000 ms.
        return nowMs >= trackEndMs - 5000
    }

    fun isStoppedAtEnd(previousState: String?, currentState: String, durationSeconds: Double?, userInitiatedStop: Boolean, nowMs: Long): Boolean {
        if (userInitiatedStop) return false
        if (previousState != "PLAYING" || currentState != "STOPPED") return false
        return isEndReached(durationSeconds, nowMs)
    }

    companion object {
        /**
         * Non-positive values count as absent, so (0.0, 240.0) yields 240.0.
         */
        fun firstPositive(a: Double?, b: Double?): Double? {
            a?.takeIf { it > 0 }?.let { return it }
            return b?.takeIf { it > 0 }
        }
    }
}
