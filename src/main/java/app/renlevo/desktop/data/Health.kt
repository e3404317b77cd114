package app.renlevo.desktop.data

sealed interface Health {
    data object Healthy : Health

    /**
     * Failed() with no arguments is a non-silent network error without a reason.
     */
    data class Failed(
        val kind: ErrorCategory = ErrorCategory.NETWORK,
        val message: String? = null,
        val silent: Boolean = false,
        /** The request never got an answer, as opposed to an answer that reports an error. */
        val transportFailure: Boolean = false,
    ) : Health
}
