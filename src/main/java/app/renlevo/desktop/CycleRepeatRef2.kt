/*
 * Exposes the player's repeat-mode cycling as a no-argument callback.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlayerController

internal class CycleRepeatRef2(private val receiver: PlayerController) : () -> Unit {
    override fun invoke() = receiver.cycleRepeat()
}
