/*
 * Exposes the player's shuffle-mode cycling as a no-argument callback.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlayerController

internal class CycleShuffleRef2(private val receiver: PlayerController) : () -> Unit {
    override fun invoke() = receiver.cycleShuffleMode()
}
