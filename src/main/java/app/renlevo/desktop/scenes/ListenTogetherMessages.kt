/*
 * Maps Listen Together counts, names, join results and session events to English display strings.
 * Labels interpolate their arguments directly, while the join and event mappers branch on the
 * result or event type.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.api.link.SessionEvent
import app.renlevo.android.api.link.TogetherSession
import app.renlevo.android.model.connect.RefusalCode

// User-facing texts for Listen Together.
object ListenTogetherMessages {

    fun guestCountLabel(count: Int): String = "Guests: $count"

    fun addedByLabel(name: String): String = "added by $name"

    fun nowPlayingLabel(name: String, device: String): String =
        "$name is playing on $device"

    fun listeningWithLabel(name: String): String = "Listening with $name"

    /**
     * Returns null on a successful join so callers show no error; every other result maps to a
     * message.
     */
    fun joinErrorMessage(result: TogetherSession.JoinResult): String? = when (result) {
        TogetherSession.JoinResult.Joined -> null
        TogetherSession.JoinResult.InvalidCode -> "That is not a Listen Together code."
        TogetherSession.JoinResult.NotSignedIn -> "Sign in to a server first."
        TogetherSession.JoinResult.NoHostFound ->
            "No Listen Together session with that code on this network."
        is TogetherSession.JoinResult.Refused -> when (result.refusal) {
            RefusalCode.SESSION_FULL -> "That session is full."
            RefusalCode.REMOVED -> "The host removed this device from the session."
            RefusalCode.WRONG_SERVER -> "The host is signed in to a different server."
            RefusalCode.VERSION_UNSUPPORTED ->
                "Update RenleVo on both devices to join Listen Together."
            RefusalCode.NOT_SIGNED_IN -> "Both devices need to be signed in."
            else -> "Couldn't join. Try again."
        }
    }

    /**
     * This when has no else, so it must cover every SessionEvent and a new event needs a branch
     * here; name is the other party, used by most messages but ignored by LEFT, ADD_RADIO,
     * ADD_FAILED, SIGN_IN_FIRST and STOP_OTHER_FIRST.
     */
    fun eventMessage(event: SessionEvent, name: String): String = when (event) {
        SessionEvent.GUEST_JOINED -> "$name joined Listen Together"
        SessionEvent.GUEST_LEFT -> "$name left Listen Together"
        SessionEvent.REMOVED_YOU -> "$name removed you from Listen Together."
        SessionEvent.ENDED -> "$name ended Listen Together."
        SessionEvent.LOST -> "Lost connection to $name's Listen Together."
        SessionEvent.LEFT -> "Left Listen Together."
        SessionEvent.ONLY_HOST_CONTROLS -> "Only $name controls playback in Listen Together."
        SessionEvent.ADDED -> "Added to $name's queue"
        SessionEvent.ADD_RADIO -> "Plays songs from your library, not radio."
        SessionEvent.ADD_FAILED -> "Couldn't add. Try again."
        SessionEvent.SIGN_IN_FIRST -> "Sign in to a server first."
        SessionEvent.STOP_OTHER_FIRST -> "Stop playing on the other device first."
    }
}
