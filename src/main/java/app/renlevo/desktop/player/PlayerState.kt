/*
 * Playback availability: Starting, Ready, or Unavailable with a message and a hidden detail.
 */
package app.renlevo.desktop.player

/**
 * Availability of desktop audio playback.
 */
sealed interface PlayerState {
    data object Starting : PlayerState
    data object Ready : PlayerState
    data class Unavailable(val message: String, private val detail: String?) : PlayerState
}
