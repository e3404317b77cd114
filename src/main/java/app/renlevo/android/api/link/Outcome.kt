package app.renlevo.android.api.link

import app.renlevo.android.model.connect.RefusalCode
import app.renlevo.android.model.connect.SecureChannel

/**
 * Result of a single connection attempt. The server is unreachable, gave a response,
 * or refused.
 */
sealed class Outcome {
    class Accepted(val status: SecureChannel, val payload: Meta) : Outcome()
    /**
     * Data class, so two refusals compare equal when their codes match.
     */
    data class Refused(val refusal: RefusalCode) : Outcome()
    /**
     * Single shared instance, so it can be compared by identity.
     */
    data object Unreachable : Outcome()
}
