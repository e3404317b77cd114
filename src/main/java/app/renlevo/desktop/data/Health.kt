package app.renlevo.desktop.data

sealed interface Health {
    data object Healthy : Health

    /**
     * Failed() with no arguments is a non-silent network error without a reason.
     */
    data class Failed(
        val kind: ErrorCategory = ErrorCategory.NETWORK,
        val reason: String? = null,
        val silent: Boolean = false,
    ) : Health
}
