/*
 * Exposes the player's skip-to-previous call as a no-argument callback.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlayerController

internal class PreviousAction(
    private val player: PlayerController
) {
    val action: () -> Unit = { player.previous() }
}
