package app.renlevo.android.model.connect

/**
 * Factory for protocol errors.
 */
object ErrorFactory {
    /** Produce a generic malformed error with no input-derived text. */
    fun malformed(): ProtocolException = ProtocolException(
        RefusalCode.MALFORMED,
    )
}
