/*
 * Exposes the player's repeat-cycling call as a no-argument callback.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlayerController

internal class CycleRepeatAction(
    private val player: PlayerController
) {
    val action: () -> Unit = { player.cycleRepeat() }
}
