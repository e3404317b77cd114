/*
 * Maps playback states to the MPRIS PlaybackStatus strings.
 */
package app.renlevo.desktop.system

/** MPRIS `PlaybackStatus` values. */
enum class MprisPlaybackState(val dbusValue: String) {
    PLAYING("Playing"),
    PAUSED("Paused"),
    STOPPED("Stopped"),
}
