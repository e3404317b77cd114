/*
 * Maps connect-session player states and session events to user-facing strings. describeStatus
 * switches on PlayerStatus, and describeError switches on SessionEvent plus the nested
 * ConnectAdvice and PlayFailure enums. Both are when expressions with no else branch, so a new
 * sealed subtype or enum constant stops compilation until it gets a string here. PlayingOn reuses
 * playingOn, and Together events defer to ListenTogetherMessages with the event's name.
 */
package app.renlevo.desktop.playback

import app.renlevo.android.api.link.RemoteSession.SessionEvent
import app.renlevo.android.model.connect.StateMapper.ConnectAdvice
import app.renlevo.android.model.connect.StateMapper.PlayFailure
import app.renlevo.android.model.connect.StateMapper.PlayerStatus
import app.renlevo.android.model.connect.SubtitleFormatter
import app.renlevo.desktop.scenes.ListenTogetherMessages

object StatusText {
    fun playingOn(name: String): String = "Playing on $name"

    /**
     * A shorter phrase around the same device name, without the verb that playingOn adds.
     */
    fun onDevice(name: String): String = "on $name"

    fun describeStatus(status: PlayerStatus): String = when (status) {
        // Same wording as ConnectAdvice.RECEIVING_OFF in describeError, so both must be edited
        // together to stay matching.
        PlayerStatus.ReceivingOff -> "That device has receiving turned off in Settings."
        // Same wording as ConnectAdvice.OTHER_ACCOUNT in describeError, so both must be edited
        // together to stay matching.
        PlayerStatus.OtherAccount -> "That device is signed in to a different server or account."
        PlayerStatus.Connecting -> "Connecting…"
        is PlayerStatus.OpenOn -> "Open RenleVo on ${status.name}"
        PlayerStatus.NotPlaying -> "Not playing"
        is PlayerStatus.Paused -> if (status.what.isEmpty()) "Paused" else "Paused · ${status.what}"
        is PlayerStatus.Playing -> status.what
        is PlayerStatus.OnRadio -> SubtitleFormatter.formatSubtitle(
            status.stationName,
            status.paused,
            deviceName = "Paused",
            fallback = "Radio",
        )
    }

    /**
     * Cases that carry data use is and read name or failure from the event. The nested whens need
     * one message per enum constant.
     */
    fun describeError(event: SessionEvent): String = when (event) {
        is SessionEvent.PlayingOn -> playingOn(event.name)
        is SessionEvent.Lost -> "Lost connection to ${event.name}. It may still be playing."
        is SessionEvent.StoppedControlling -> "Stopped controlling ${event.name}."
        is SessionEvent.PickFailed -> when (event.failure) {
            ConnectAdvice.RECEIVING_OFF -> "That device has receiving turned off in Settings."
            ConnectAdvice.UPDATE_BOTH -> "Update RenleVo on both devices to send music between them."
            ConnectAdvice.OTHER_ACCOUNT -> "That device is signed in to a different server or account."
            ConnectAdvice.SIGN_IN_AGAIN -> "Sign in again on both devices with the same password."
            ConnectAdvice.BOTH_SIGNED_IN -> "Both devices need to be signed in."
            // This is the only advice that embeds the event's device name, so the user knows which
            // device to open.
            ConnectAdvice.COULD_NOT_REACH -> "Couldn't reach ${event.name}. Open RenleVo on it and try again."
        }
        is SessionEvent.CommandFailed -> when (event.failure) {
            PlayFailure.RADIO -> "Plays songs from your library, not radio."
            PlayFailure.COULD_NOT_PLAY -> "That device couldn't play these songs."
            PlayFailure.COULD_NOT_SEND -> "Couldn't send. Try again."
        }
        // These two branches match by equality without is, because they carry no fields to read.
        SessionEvent.RadioStationsFailed -> "Couldn't load radio stations"
        SessionEvent.RadioStationNotHere -> "This station isn't in your radio list here."
        is SessionEvent.Together ->
            ListenTogetherMessages.eventMessage(event.event, event.name)
    }
}
