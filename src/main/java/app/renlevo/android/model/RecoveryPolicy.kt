package app.renlevo.android.model

import app.renlevo.android.model.RecoveryPolicy.RecoveryDecision.Consult
import app.renlevo.android.model.RecoveryPolicy.RecoveryDecision.Decline

/**
 * Decides whether an ended streamed track is worth a server-confirmation
 * round trip. A decline is a named result with a reason, rather than the
 * absence of a call.
 */
object RecoveryPolicy {

    /** Which end event produced this decision. */
    enum class PlaybackEndReason {
        AUTO_TRANSITION,

        ENDED,

        PLAYER_ERROR,
    }

    /** The outcome: [Consult] asks the server, [Decline] skips it with a named reason. */
    sealed interface RecoveryDecision {
        /** Worth asking the server. */
        data object Consult : RecoveryDecision

        /**
         * Not worth asking the server.
         *
         * @param gate the short tag the decline is filed under.
         * @param detail one clause explaining this instance, with its numbers.
         */
        data class Decline(val gate: String, val detail: String) : RecoveryDecision {
            /** The hold line for this decline. */
            fun describeHold(): String = "[RECOVERY_HOLD] declined: $gate $detail"
        }
    }

    /** Whether a player error code is network-shaped (Media3 I/O error codes). */
    fun isNetworkErrorCode(errorCode: Int): Boolean = when (errorCode) {
        2000,
        2001,
        2002,
        2004,
        2008,
        -> true
        else -> false
    }

    /**
     * Gates run SOURCE-FIRST, then by reason: a live station or a source that
     * is not streamed declines whatever the reason. A player error is consulted
     * only with a network-shaped [errorCode]; an auto transition or end only
     * when [StreamUrls.isResumable] holds for the position and duration.
     */
    fun decideRecovery(
        reason: PlaybackEndReason,
        label: String,
        isLive: Boolean,
        uri: String?,
        positionMs: Long,
        durationMs: Long,
        errorCode: Int? = null,
        errorMessage: String? = null,
    ): RecoveryDecision {
        // Checked before the source and the reason, so a live station declines even on a network
        // error.
        if (isLive) {
            return Decline("radio", "$label is a live station, the reconnect path owns it")
        }
        if (!StreamUrls.isHttpUrl(uri)) {
            val source = uri?.substringBefore(':') ?: "no uri"
            return Decline("source", "$label is not a streamed source ($source)")
        }
        return when (reason) {
            PlaybackEndReason.PLAYER_ERROR -> {
                // A missing code declines rather than being taken as network-shaped.
                if (errorCode == null) {
                    Decline("error-code", "$label failed with no error code")
                } else if (!isNetworkErrorCode(errorCode)) {
                    // Without a message the code stands in, so the detail reads e.g. "failed with
                    // 7 (7)".
                    val name = errorMessage ?: errorCode
                    Decline("error-code", "$label failed with $name ($errorCode), not network shaped")
                } else {
                    Consult
                }
            }
            // The `when` has no else, so a new end reason will not compile until it is handled
            // here.
            PlaybackEndReason.AUTO_TRANSITION, PlaybackEndReason.ENDED ->
                if (StreamUrls.isResumable(positionMs, durationMs)) {
                    Consult
                } else {
                    // The detail carries both numbers, e.g. "ended at 1000ms of 240000ms".
                    Decline("truncation", "$label ended at ${positionMs}ms of ${durationMs}ms, which reads as a real end")
                }
        }
    }

    /** Whether [expected] equals [actual]. */
    fun sameValue(expected: String?, actual: String): Boolean = expected == actual
}
