/*
 * Exposes the player's play/pause toggle as a no-argument callback.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlayerController

internal class PlayPauseAction(
    private val player: PlayerController
) {
    val action: () -> Unit = { player.togglePlayPause() }
}
