package app.renlevo.android.api

/** Outcome of sending an action to the server. */
sealed interface SendState {
    /** Delivered to the server right away. */
    data object Sent : SendState

    /** Failed transiently and kept locally. */
    data object Queued : SendState

    /** A failure the caller should see. */
    data class Refused(val error: Throwable) : SendState
}
