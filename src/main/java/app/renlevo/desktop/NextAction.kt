/*
 * Exposes the player's skip-to-next call as a no-argument callback.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlayerController

internal class NextAction(
    private val player: PlayerController
) {
    val action: () -> Unit = { player.next() }
}
