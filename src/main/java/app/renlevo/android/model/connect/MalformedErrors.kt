package app.renlevo.android.model.connect

/** Builds the shared malformed-message rejection. */
object MalformedErrors {
    /**
     * Returns a new instance on every call, so each throw gets its own stack trace.
     */
    fun malformed(): ProtocolException = ProtocolException(RefusalCode.MALFORMED)
}
