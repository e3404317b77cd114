package app.renlevo.android.model

/**
 * Which end state the session writes on a clean stop.
 */
object PlaybackEndPolicy {
    enum class EndReason { REST, STOP }

    /** STOP when the player is stopped, REST otherwise. */
    fun endReason(stopPlayer: Boolean): EndReason = if (stopPlayer) EndReason.STOP else EndReason.REST

    /**
     * Resume only when the player was playing AND a track can be resumed AND
     * no explicit user stop is on record.
     */
    fun shouldResume(wasPlaying: Boolean, hasResumableTrack: Boolean, stoppedByUser: Boolean): Boolean =
        wasPlaying && hasResumableTrack && !stoppedByUser

    /**
     * The freshness rule for a remembered explicit stop: ignore it when
     * autoplay is off, when there is no stop on record, when nothing is
     * loaded, when the loaded track is not the one that was stopped, or when the
     * stop is earlier than [now].
     */
    fun isStale(
        autoplayEnabled: Boolean,
        endedWithStop: EndedWithStop?,
        currentTrackId: String?,
        now: Long,
    ): Boolean {
        // Autoplay off wins even when a matching stop is on record.
        if (!autoplayEnabled) return true
        if (endedWithStop == null) return true
        if (currentTrackId == null) return true
        // Track ids are compared exactly, so any other loaded track makes the stop stale.
        if (endedWithStop.trackId != currentTrackId) return true
        // A stop at exactly [now] is fresh; only a strictly earlier one is stale.
        return endedWithStop.atMillis < now
    }

    /** The user-ended record: which track, and when (ms). */
    data class EndedWithStop(val trackId: String, val atMillis: Long)
}
