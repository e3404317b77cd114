/*
 * Exposes the player's shuffle-mode cycling call as a no-argument callback.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlayerController

internal class CycleShuffleAction(
    private val player: PlayerController
) {
    val action: () -> Unit = { player.cycleShuffleMode() }
}
