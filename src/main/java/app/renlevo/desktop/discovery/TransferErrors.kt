/*
 * Maps each send outcome to a fixed line of user-facing text, and a peer's refusal to text chosen
 * by its error code. Both `when` expressions have no `else` branch, so a new state or error code
 * will not compile until it is given a message here.
 */
package app.renlevo.desktop.discovery

import app.renlevo.android.api.peer.SendToState
import app.renlevo.android.model.json.ErrorCode

/** Turns a [SendToState], including a peer's [SendToState.Refused] code, into one line for the user. */
object TransferErrors {
	fun describe(state: SendToState): String = when (state) {
		SendToState.Unreachable -> "Couldn't reach that device. Is RenleVo open on it?"
		SendToState.NotSignedIn -> "Both devices need to be signed in."
		SendToState.NothingToSend -> "Couldn't send. Try again."
		is SendToState.Refused -> when (state.refusal) {
			// Gives the same text as the local NotSignedIn case.
			ErrorCode.NOT_SIGNED_IN -> "Both devices need to be signed in."
			ErrorCode.WRONG_ACCOUNT -> "That device is signed in to a different server or account."
			ErrorCode.VERSION_UNSUPPORTED -> "Update RenleVo on both devices to send music between them."
			ErrorCode.RECEIVING_DISABLED -> "That device has receiving turned off in Settings."
			ErrorCode.BAD_PROOF -> "Sign in again on both devices with the same password."
			ErrorCode.PLAYBACK_FAILED -> "That device couldn't play these songs."
			// These share the generic retry text with NothingToSend.
			ErrorCode.TOO_LARGE, ErrorCode.EXPIRED, ErrorCode.MALFORMED -> "Couldn't send. Try again."
		}
	}
}
