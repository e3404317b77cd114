package app.renlevo.android.model

/**
 * Why a buffered stream download produced nothing playable.
 *
 * Carries the byte counts so callers can branch on them instead of on the
 * English text returned by [describe].
 */
sealed interface StreamError {
    /** Human-readable description of the error. */
    fun describe(): String

    /**
     * describe() text is built once from got and expected. Callers should branch on those fields,
     * not on the text.
     */
    data class Truncated(val got: Long, val expected: Long) : StreamError {
        private val message = "truncated transfer: $got of $expected bytes"
        override fun describe(): String = message
    }

    /**
     * A singleton, because there is no per-instance data to carry.
     */
    object EmptyBody : StreamError {
        private const val EMPTY_BODY_MESSAGE = "the server returned an empty body (HTTP 200 with no audio)"
        override fun describe(): String = EMPTY_BODY_MESSAGE
    }
}
