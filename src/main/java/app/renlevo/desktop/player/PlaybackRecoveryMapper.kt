package app.renlevo.desktop.player

import app.renlevo.android.model.RecoveryPolicy

/**
 * Pure logic for deciding the outcome of a VLC playback
 * continuation after an error or unexpected stop.
 *
 * Two entry points:
 * - [mapEventToState] classifies a VLC event into a [RecoveryPolicy.RecoveryDecision].
 * - [shouldRetryStart] decides whether a declined decision should fall back
 *   to a bounded reopen attempt.
 */
object PlaybackRecoveryMapper {
    /** VLC events that the mapper classifies. */
    enum class PlayerEvent { END_REACHED, ENCOUNTERED_ERROR, STOPPED_UNEXPECTED }

    /**
     * Apply [RecoveryPolicy] to a VLC event. An error or unexpected stop
     * before any playback position was reported, while no user pause is
     * holding, is declined with the `never-started` gate instead of going
     * through [RecoveryPolicy.decideRecovery].
     */
    fun mapEventToState(
        event: PlayerEvent,
        url: String,
        scrobbleMediaStarted: Boolean,
        scrobbleTrackId: String?,
        lastReportedLocalPositionMs: Long,
        lastKnownDurationMs: Long,
        userPauseHolding: Boolean,
    ): RecoveryPolicy.RecoveryDecision = when (event) {
        // End of stream always goes to the policy and is never gated as never-started.
        PlayerEvent.END_REACHED ->
            RecoveryPolicy.decideRecovery(
                reason = RecoveryPolicy.PlaybackEndReason.ENDED,
                label = url,
                isLive = scrobbleMediaStarted,
                uri = scrobbleTrackId,
                positionMs = lastReportedLocalPositionMs,
                durationMs = lastKnownDurationMs,
            )
        PlayerEvent.ENCOUNTERED_ERROR, PlayerEvent.STOPPED_UNEXPECTED -> {
            // This text appears both in the decline message and as errorDetail.
            val reason = if (event == PlayerEvent.ENCOUNTERED_ERROR) {
                "libvlc EncounteredError"
            } else {
                "libvlc Stopped without our stop"
            }
            // A position of zero or less counts as never started. A holding user pause bypasses
            // the gate and defers to the policy.
            if (lastReportedLocalPositionMs <= 0L && !userPauseHolding) {
                RecoveryPolicy.RecoveryDecision.Decline(
                    gate = "never-started",
                    detail = "$url raised $reason before playing a single millisecond, a hold cannot rescue a track that never opened",
                )
            } else {
                // Errors pass the fixed code 2000 (an I/O error: libVLC names none); the ENDED branch passes none.
                RecoveryPolicy.decideRecovery(
                    reason = RecoveryPolicy.PlaybackEndReason.PLAYER_ERROR,
                    label = url,
                    isLive = scrobbleMediaStarted,
                    uri = scrobbleTrackId,
                    positionMs = lastReportedLocalPositionMs,
                    durationMs = lastKnownDurationMs,
                    errorCode = 2_000,
                    errorMessage = reason,
                )
            }
        }
    }

    /**
     * Decide whether a declined [RecoveryPolicy.RecoveryDecision] should
     * fall back to a bounded full-stream reopen attempt.
     *
     * Only a `never-started` decline qualifies, and only when [verifiedStart]
     * is true, no user pause is holding and fewer than 3 attempts were made.
     */
    fun shouldRetryStart(
        decision: RecoveryPolicy.RecoveryDecision,
        verifiedStart: Boolean,
        fullStreamAttempt: Int,
        userPauseHolding: Boolean,
    ): Boolean = when {
        // Only Decline carries a gate, and the smart cast makes decision.gate readable below.
        decision !is RecoveryPolicy.RecoveryDecision.Decline -> false
        // Declines with any other gate never retry.
        decision.gate != "never-started" -> false
        // Attempts 0, 1 and 2 retry and the third stops. An unverified start or a holding pause
        // never retries.
        verifiedStart && !userPauseHolding -> fullStreamAttempt < 3
        else -> false
    }
}
