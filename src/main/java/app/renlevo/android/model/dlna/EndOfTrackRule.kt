/*
 * Pure predicates that decide from renderer transport states and positions whether a track ended
 * on its own. One handles a stop, the other playback that keeps reporting PLAYING. Both use a
 * five-second margin before the duration.
 */
package app.renlevo.android.model.dlna

object EndOfTrackRule {

    fun isStoppedNearEnd(
        previousState: String?,
        currentState: String,
        positionSeconds: Double,
        queueDurationSeconds: Double?,
        metadataDurationSeconds: Double?,
        userInitiatedStop: Boolean
    ): Boolean {
        if (userInitiatedStop) return false
        if (previousState != "PLAYING" || currentState != "STOPPED") return false

        // Queue duration wins over metadata here. Example: queue 180, position 176 gives true.
        queueDurationSeconds?.takeIf { it > 0 }?.let {
            return positionSeconds >= it - 5
        }
        val metadata = metadataDurationSeconds?.takeIf { it > 0 } ?: return false
        return positionSeconds >= metadata - 5
    }

    fun isPlayingNearEnd(
        previousState: String?,
        currentState: String,
        positionSeconds: Double,
        lastNonZeroPositionSeconds: Double,
        metadataDurationSeconds: Double?,
        queueDurationSeconds: Double?
    ): Boolean {
        if (currentState != "PLAYING") return false
        if (previousState != "PLAYING" && previousState != "TRANSITIONING") return false
        // Unlike the stop rule, metadata duration is tried before queue duration.
        val duration = metadataDurationSeconds?.takeIf { it > 0 }
            ?: queueDurationSeconds?.takeIf { it > 0 }
            ?: return false
        if (positionSeconds < duration - 5) return false
        // True only if the last non-zero position was under 10 s and below the current one,
        // meaning the track went from its start to near its end.
        return lastNonZeroPositionSeconds < 10 && lastNonZeroPositionSeconds < positionSeconds
    }
}
