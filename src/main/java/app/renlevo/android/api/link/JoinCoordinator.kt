package app.renlevo.android.api.link

import app.renlevo.android.model.connect.RefusalCode
import kotlinx.coroutines.delay

/**
 * Asks live peers to admit this controller until one joins, one refuses, or the window closes.
 */
object JoinCoordinator {
    /**
     * One peer's answer to a join request.
     */
    sealed class PeerAnswer {
        /** The peer admitted this controller. */
        data object Joined : PeerAnswer()

        /**
         * The peer refused; the coordinator stops and reports [refusal].
         */
        data class Refused(
            val refusal: RefusalCode,
        ) : PeerAnswer()

        /**
         * The peer answered that it is not this session. It is not asked again in this attempt, and the coordinator
         * moves on to the next peer.
         */
        data class NotThisSession(
            val refusal: RefusalCode,
        ) : PeerAnswer()

        /**
         * The peer gave no answer; it is asked again on the next pass.
         */
        data object Unanswered : PeerAnswer()
    }

    /**
     * How the await ended.
     */
    sealed class JoinOutcome {
        /** [peerId] admitted the controller. */
        data class Joined(
            val peerId: String,
        ) : JoinOutcome()

        /**
         * No peer joined before the window closed. [lastRefusal] is the first "not this session" refusal, if any.
         */
        data class NotFound(
            val lastRefusal: RefusalCode?,
        ) : JoinOutcome()

        /**
         * A peer refused with [refusal].
         */
        data class Refused(
            val refusal: RefusalCode,
        ) : JoinOutcome()
    }

    /**
     * Ask until one peer joins, one refuses, or the window closes.
     *
     * Each pass asks every listed peer that has not answered "not this session", then pauses before the next pass.
     *
     * @param windowMs How long this attempt may run, measured from its start.
     * @param intervalMs The longest pause between passes.
     * @param clock The source of time in milliseconds.
     * @param peerIds The peers to ask, re-read at the top of each pass.
     * @param sendRequest Sends a join request to one peer with the deadline and returns its [PeerAnswer].
     */
    suspend fun awaitAnswers(
        windowMs: Long,
        intervalMs: Long = 300L,
        clock: () -> Long = System::currentTimeMillis,
        peerIds: () -> List<String>,
        sendRequest: suspend (peerId: String, deadlineMs: Long) -> PeerAnswer,
    ): JoinOutcome {
        // The deadline is fixed once. Every pass and every request shares it. Example: clock 1000,
        // window 5000 gives deadline 6000.
        val deadlineMs = clock() + windowMs
        // Peers that answered "not this session" are not asked again inside this attempt.
        val refused = HashSet<String>()
        // The first "not this session" refusal, reported if no peer joins.
        var lastRefusal: RefusalCode? = null
        // With windowMs of zero or less, no peer is asked and NotFound(null) is returned.
        while (clock() < deadlineMs) {
            // A peer appearing mid-attempt is asked from the next pass on. An empty list just
            // waits out the window.
            for (peerId in peerIds()) {
                if (peerId in refused) continue
                if (clock() >= deadlineMs) break // Stop the pass once the window has closed.
                when (val answer = sendRequest(peerId, deadlineMs)) {
                    // Joined and Refused end the attempt at once, and the rest of the pass is not
                    // asked.
                    PeerAnswer.Joined -> return JoinOutcome.Joined(peerId)

                    is PeerAnswer.NotThisSession -> {
                        refused += peerId
                        lastRefusal = lastRefusal ?: answer.refusal
                    }

                    is PeerAnswer.Refused -> return JoinOutcome.Refused(answer.refusal)

                    PeerAnswer.Unanswered -> Unit
                }
            }
            // If every peer answered "not this session", passes send nothing but still pause until
            // the deadline. This is unless peerIds later lists new peers.
            val remainingMs = deadlineMs - clock()
            if (remainingMs <= 0) break
            // The pause is capped by the time left, so the loop never sleeps past the deadline.
            // Example: interval 300, remaining 120 gives a delay of 120.
            delay(minOf(intervalMs, remainingMs))
        }
        return JoinOutcome.NotFound(lastRefusal)
    }
}
