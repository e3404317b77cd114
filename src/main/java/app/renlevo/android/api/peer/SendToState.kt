package app.renlevo.android.api.peer

import app.renlevo.android.model.json.ErrorCode

/**
 * The states a Send-To attempt can end in.
 */
sealed class SendToState {
    /** The user is not signed in. */
    data object NotSignedIn : SendToState()
    /** There is nothing to send. */
    data object NothingToSend : SendToState()
    /** The peer refused, for the given reason. */
    data class Refused(val refusal: ErrorCode) : SendToState()
    /** The peer could not be reached. */
    data object Unreachable : SendToState()
}
