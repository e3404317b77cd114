package app.renlevo.android.model.json

/** Answer to a request: accept with a payload, or refuse with an error code. */
sealed class Reply {
    /** The request is accepted with [payload]. */
    data class Accept(val payload: SendToPayload) : Reply()

    /** The request is refused for [refusal]. */
    data class Refuse(val refusal: ErrorCode) : Reply()
}
