package app.renlevo.android.api

import app.renlevo.android.model.SearchRepository

/**
 * Shared classification for API / server failures.
 */
object ApiErrorDetector {

    /**
     * Whether [e] or one of its first eight causes is an [OfflineModeException], or
     * [SearchRepository] treats [e] as recoverable.
     */
    fun isApiError(e: Throwable): Boolean {
        var cause: Throwable? = e
        var depth = 0
        // The depth limit bounds the walk on long or cyclic cause chains.
        while (cause != null && depth < 8) {
            if (cause is OfflineModeException) return true
            cause = cause.cause
            depth++
        }
        // Recoverability is checked on e itself, not on its causes.
        return SearchRepository.isRecoverable(e)
    }
}
