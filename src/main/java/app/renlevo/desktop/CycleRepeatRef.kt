/*
 * Turns PlayerController.cycleRepeat into a () -> Unit callback, calling it once per invoke.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlayerController

internal class CycleRepeatRef(private val viewModel: PlayerController) : () -> Unit {
    override fun invoke() {
        viewModel.cycleRepeat()
    }
}
